package app.pairing.ui;

import android.view.View;
import android.widget.AdapterView;

import java.util.HashSet;

public final class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
    public final int[] pageIndex;
    public final HashSet selected;
    public final int[] pageOffset;
    public final PageGridRenderer renderer;
    public SpinnerSelectionListener(int[] pageIndex, HashSet selected, int[] pageOffset, PageGridRenderer renderer) {
        this.pageIndex = pageIndex;
        this.selected = selected;
        this.pageOffset = pageOffset;
        this.renderer = renderer;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View spinnerView, int position, long selectedItemId) {
        // A negative stored value counts as no earlier choice, so the first callback keeps the
        // selection; moving to a different position clears it.
        if (pageIndex[0] >= 0 && pageIndex[0] != position) selected.clear();
        pageIndex[0] = position;
        // The offset restarts at 0 on every selection, before the grid is redrawn.
        pageOffset[0] = 0;
        renderer.run();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
