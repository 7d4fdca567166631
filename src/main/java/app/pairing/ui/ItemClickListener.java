/*
 * Toggles one grid card's path in the shared selection set when the card is tapped. It then
 * refreshes that card's badge, the page select-all label and the info line in place, without
 * asking PageGridRenderer to redraw. The collections are the renderer's own instances, so its next
 * run sees the change.
 */
package app.pairing.ui;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;

public final class ItemClickListener implements View.OnClickListener {
    public final PageGridRenderer renderer;
    public final HashSet selected;
    public final FileEntry entry;
    public final TextView badge;
    public final Button pageSelectButton;
    public final ArrayList pageItemKeys;
    public final TextView infoView;
    public final ArrayList filtered;
    public ItemClickListener(PageGridRenderer renderer, HashSet selected, FileEntry entry, TextView badge, Button pageSelectButton, ArrayList pageItemKeys, TextView infoView, ArrayList filtered) {
        this.renderer = renderer;
        this.selected = selected;
        this.entry = entry;
        this.badge = badge;
        this.pageSelectButton = pageSelectButton;
        this.pageItemKeys = pageItemKeys;
        this.infoView = infoView;
        this.filtered = filtered;
    }

    @Override
    public void onClick(View view) {
        PageGridRenderer r = renderer;
        // add returns false when the path is already present, so a second tap on the same card
        // removes it.
        if (!selected.add(entry.path)) selected.remove(entry.path);
        badge.setText(selected.contains(entry.path) ? "✓" : "○");
        pageSelectButton.setText(selected.containsAll(pageItemKeys) ? "현재 페이지 선택 해제" : "현재 페이지 전체선택");
        infoView.setText(selected.size() + "개 선택 · " + filtered.size() + "개 표시" + (r.activity.needsMediaPermission() ? " (허용된 범위만)" : ""));
    }
}
