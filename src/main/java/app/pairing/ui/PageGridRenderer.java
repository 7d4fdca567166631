/*
 * Rebuilds the file grid from scratch each time it runs. It filters items by the folder chosen in
 * filterSpinner, clamps the shared page index, updates the paging buttons and the info line, and
 * records the current page's paths in pageItemKeys. It then adds one card per entry, each with a
 * badge, an ItemClickListener and a queued thumbnail task. The one-element pageIndex array, the
 * selected set and pageItemKeys are shared with the listeners that change them and call run()
 * again, so they must be the same instances those listeners hold.
 */
package app.pairing.ui;

import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belbetix.pairing.MainActivity;

import java.util.ArrayList;
import java.util.HashSet;

// 선택한 폴더로 거른 항목을 60칸 단위 페이지로 나누고, 현재 페이지의 칸과 썸네일만 그린다.
public final class PageGridRenderer implements Runnable {
    public final MainActivity activity;
    public final GridLayout gridLayout;
    public final Spinner filterSpinner;
    public final ArrayList filterValues;
    public final ArrayList items;
    /**
     * A single-element array, so that listeners can change the page this renderer reads.
     */
    public final int[] pageIndex;
    public final Button prevButton;
    public final Button nextButton;
    public final TextView infoView;
    public final HashSet selected;
    /**
     * Rewritten on every run with the paths on the visible page; ItemClickListener reads it for
     * the select-all label.
     */
    public final ArrayList pageItemKeys;
    public final Button pageSelectButton;
    public PageGridRenderer(
            MainActivity activity,
            GridLayout gridLayout,
            Spinner filterSpinner,
            ArrayList filterValues,
            ArrayList items,
            int[] pageIndex,
            Button prevButton,
            Button nextButton,
            TextView infoView,
            HashSet selected,
            ArrayList pageItemKeys,
            Button pageSelectButton) {
        this.activity = activity;
        this.gridLayout = gridLayout;
        this.filterSpinner = filterSpinner;
        this.filterValues = filterValues;
        this.items = items;
        this.pageIndex = pageIndex;
        this.prevButton = prevButton;
        this.nextButton = nextButton;
        this.infoView = infoView;
        this.selected = selected;
        this.pageItemKeys = pageItemKeys;
        this.pageSelectButton = pageSelectButton;
    }

    @Override
    public void run() {
        // All cards are removed first, so the views and listeners from the previous page or filter
        // are discarded.
        gridLayout.removeAllViews();

        String selectedFolder = null;

        int filterPosition =
                filterSpinner.getSelectedItemPosition();

        // Spinner position 0 shows everything; position p selects filterValues[p - 1], so the
        // values list is offset by one from the spinner.
        if (filterPosition > 0) {
            selectedFolder =
                    (String) filterValues.get(
                            filterPosition - 1
                    );
        }

        // A new filtered list is built on each run and handed to every card listener, so those
        // listeners report this run's match count.
        ArrayList filtered = new ArrayList();

        for (FileEntry item : (ArrayList<FileEntry>) items) {
            // "기타" holds the paths without a slash.
            if (selectedFolder == null
                    || (selectedFolder.equals("기타")
                            ? item.path.indexOf(47) < 0
                            : item.path.startsWith(selectedFolder))) {
                filtered.add(item);
            }
        }

        // Ceiling division by the 60-item page size, floored at one page: 0 items give 1 page, 60
        // items give 1, and 61 give 2.
        int pageCount =
                Math.max(
                        1,
                        (filtered.size()
                                + 60
                                - 1)
                                / 60
                );

        // A page left over from a longer list is pulled back to the last page: index 3 becomes
        // index 1 after the filter shrinks the list to 2 pages. The index is never raised here, so
        // it must not be negative.
        if (pageIndex[0] >= pageCount) {
            pageIndex[0] = pageCount - 1;
        }

        prevButton.setEnabled(pageIndex[0] > 0);
        nextButton.setEnabled(pageIndex[0] + 1 < pageCount);

        infoView.setText(
                selected.size()
                        + "개 선택 · "
                        + filtered.size()
                        + "개 표시 · "
                        + (pageIndex[0] + 1)
                        + "/"
                        + pageCount
                        + "쪽"
                        + (activity.needsMediaPermission()
                        ? " (허용된 범위만)"
                        : "")
        );

        // Page index 2 covers filtered positions 120 to 179; on the last page, end is cut to the
        // list size, and an empty list gives start = end = 0.
        int start =
                pageIndex[0]
                        * 60;

        int end =
                Math.min(
                        start + 60,
                        filtered.size()
                );

        pageItemKeys.clear();

        for (int index = start; index < end; index++) {
            pageItemKeys.add(((FileEntry) filtered.get(index)).path);
        }

        // With no items on the page the button is disabled and shows the select-all text, since
        // containsAll on an empty list would otherwise read as all selected.
        pageSelectButton.setEnabled(!pageItemKeys.isEmpty());

        pageSelectButton.setText(
                !pageItemKeys.isEmpty()
                        && selected.containsAll(pageItemKeys)
                        ? "현재 페이지 선택 해제"
                        : "현재 페이지 전체선택"
        );

        int width =
                activity.getResources()
                        .getDisplayMetrics()
                        .widthPixels;

        // Three columns share the width less activity.dp(64), but a cell never drops below
        // activity.dp(75); each card is then activity.dp(7) smaller than its cell to leave room
        // for the margins.
        int cell =
                Math.max(
                        activity.dp(75),
                        (width - activity.dp(64)) / 3
                );

        for (int index = start; index < end; index++) {
            FileEntry entry =
                    (FileEntry) filtered.get(index);

            FrameLayout card =
                    new FrameLayout(activity);

            GridLayout.LayoutParams params =
                    new GridLayout.LayoutParams();

            params.width =
                    cell - activity.dp(7);

            params.height =
                    cell - activity.dp(7);

            params.setMargins(
                    activity.dp(2),
                    activity.dp(2),
                    activity.dp(2),
                    activity.dp(2)
            );

            ImageView image =
                    new ImageView(activity);

            image.setScaleType(
                    ImageView.ScaleType.CENTER_CROP
            );

            image.setBackground(
                    activity.roundedBackground(
                            0xFFEDE7E2,
                            8
                    )
            );

            card.addView(
                    image,
                    new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
                    )
            );

            TextView badge =
                    new TextView(activity);

            badge.setText(
                    selected.contains(entry.path)
                            ? "✓"
                            : "○"
            );

            badge.setTextColor(0xFFFFFFFF);
            badge.setTextSize(23);
            badge.setGravity(Gravity.CENTER);

            badge.setBackground(
                    activity.roundedBackground(
                            0xFFF07824,
                            18
                    )
            );

            FrameLayout.LayoutParams badgeParams =
                    new FrameLayout.LayoutParams(
                            activity.dp(31),
                            activity.dp(31),
                            Gravity.TOP | Gravity.RIGHT
                    );

            badgeParams.setMargins(
                    0,
                    activity.dp(5),
                    activity.dp(5),
                    0
            );

            card.addView(badge, badgeParams);

            // The listener gets this run's filtered list and the shared collections, so a tap
            // updates the badge and the labels without a redraw.
            card.setOnClickListener(
                    new ItemClickListener(
                            this,
                            selected,
                            entry,
                            badge,
                            pageSelectButton,
                            pageItemKeys,
                            infoView,
                            filtered
                    )
            );

            gridLayout.addView(card, params);

            // One thumbnail task per card, holding the entry, the cell size and the card's
            // ImageView, is queued on activity.worker rather than run here.
            AccountCheckTask thumbnailTask =
                    new AccountCheckTask(this, entry, cell, image, 1);

            activity.worker.execute(
                    thumbnailTask
            );
        }
    }
}
