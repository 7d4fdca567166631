/*
 * Reacts to a folder choice in the filter spinner: it clears the shared selection when the folder
 * changes, resets to the first page and calls PageGridRenderer.run to redraw.
 */
package app.pairing.ui;

import android.view.View;
import android.widget.AdapterView;

import java.util.HashSet;

public final class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
    public final int[] selectedPosition;
    public final HashSet selected;
    public final int[] pageIndex;
    public final PageGridRenderer renderer;
    public SpinnerSelectionListener(int[] selectedPosition, HashSet selected, int[] pageIndex, PageGridRenderer renderer) {
        this.selectedPosition = selectedPosition;
        this.selected = selected;
        this.pageIndex = pageIndex;
        this.renderer = renderer;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View spinnerView, int position, long selectedItemId) {
        // A negative stored position, as before any choice, keeps the selection, and so does
        // choosing the same position again; moving to another folder drops it.
        if (selectedPosition[0] >= 0 && selectedPosition[0] != position) selected.clear();
        selectedPosition[0] = position;
        // The page restarts at 0 on every selection, before the grid is redrawn.
        pageIndex[0] = 0;
        renderer.run();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
