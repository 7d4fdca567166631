/*
 * Handles a click on one folder row by storing its index and repainting every row in the
 * container. The clicked row gets the highlight background and a check mark after its count; every
 * other row is reset to white.
 */
package app.pairing.ui;

import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belbetix.pairing.MainActivity;

import java.util.ArrayList;

/** 폴더 하나를 선택 상태로 만들어 목록 배경과 표시 문구를 함께 갱신한다. */
public final class FolderSelectListener implements View.OnClickListener {
    public final MainActivity activity;
    /**
     * One-element array shared with the code that built the rows, so the chosen index stays
     * readable after the click.
     */
    public final int[] selectedHolder;
    public final int selectedIndex;
    public final LinearLayout container;
    public final ArrayList labels;

    public FolderSelectListener(MainActivity activity, int[] selectedHolder, int selectedIndex, LinearLayout container, ArrayList labels) {
        this.activity = activity;
        this.selectedHolder = selectedHolder;
        this.selectedIndex = selectedIndex;
        this.container = container;
        this.labels = labels;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        this.selectedHolder[0] = this.selectedIndex;
        int i = 0;
        while (i < this.container.getChildCount()) {
            View child = this.container.getChildAt(i);
            // Each child must carry an Integer tag that indexes labels, and must be a LinearLayout
            // whose second child is the count TextView.
            boolean selected = ((Integer) child.getTag()).intValue() == this.selectedHolder[0];
            MainActivity mainActivity = this.activity;
            child.setBackground(mainActivity.roundedBackground(selected ? 0xfffff0e1 : Color.WHITE, 14));
            TextView countView = (TextView) ((LinearLayout) child).getChildAt(1);
            String label = (String) this.labels.get(((Integer) child.getTag()).intValue());
            // The count text is whatever follows the last " · " in the label, so "Camera · 12"
            // shows "12", or "12  ✓" when selected. A label without the separator shows only the
            // mark or nothing.
            int separator = label.lastIndexOf(" · ");
            StringBuilder text = new StringBuilder().append(separator >= 0 ? label.substring(separator + 3) : "").append(selected ? "  ✓" : "");
            countView.setText(text.toString());
            i++;
        }
    }
}
