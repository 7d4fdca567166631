/*
 * On every global layout pass, passes the window's decor view to MainActivity.disableSounds, so
 * the call covers the whole view tree as it stands after each layout.
 */
package app.pairing.ui;

import android.view.ViewTreeObserver;

import com.belbetix.pairing.MainActivity;

public final class ImmersiveModeListener implements ViewTreeObserver.OnGlobalLayoutListener {

	public final MainActivity activity;

	public ImmersiveModeListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onGlobalLayout() {
		MainActivity activity = this.activity;
		MainActivity.disableSounds(activity.getWindow().getDecorView());
	}

}
