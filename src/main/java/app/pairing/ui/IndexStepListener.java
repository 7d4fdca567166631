/*
 * Page navigation button for the paged grid. Mode 0 steps the shared page index back and any other
 * mode steps it forward. After a change it redraws through PageGridRenderer and scrolls back to
 * the top.
 */
package app.pairing.ui;

import android.view.View;
import android.widget.ScrollView;

public final class IndexStepListener implements View.OnClickListener {

	public final int mode;

	public final int[] index;
	public final PageGridRenderer callback;
	public final ScrollView scrollView;

	public IndexStepListener(int[] index, PageGridRenderer callback, ScrollView scrollView, int mode) {
		this.mode = mode;
		this.index = index;
		this.callback = callback;
		this.scrollView = scrollView;
	}

	@Override
	public void onClick(View v) {
		int[] index = this.index;
		PageGridRenderer callback = this.callback;
		ScrollView scrollView = this.scrollView;
		switch (mode) {
			case 0 -> {
				// Going back stops at page 0; at 0 the click does nothing, not even a redraw.
				if (index[0] > 0) {
					--index[0];
					callback.run();
					scrollView.scrollTo(0, 0);
				}
			}
			default -> {
				// Going forward has no upper check here.
				++index[0];
				callback.run();
				scrollView.scrollTo(0, 0);
			}
		}
	}

}
