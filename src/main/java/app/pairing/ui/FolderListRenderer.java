/*
 * Rebuilds the folder list inside the picker dialog whenever it runs, filtering rows by the search
 * text. Row 0 of folderNames is the "all" entry, and folderPaths is offset by one from it. The
 * one-element selectedIndex array is shared with the row click listeners and the confirm button,
 * so a change made by one is seen by the others.
 */
package app.pairing.ui;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belbetix.pairing.MainActivity;

import java.util.ArrayList;
import java.util.Locale;

public final class FolderListRenderer implements Runnable {

	public final MainActivity activity;
	public final LinearLayout container;
	public final EditText searchField;

	public final ArrayList folderNames;
	public final ArrayList folderPaths;
	public final int[] selectedIndex;

	public FolderListRenderer(MainActivity activity, LinearLayout container, EditText searchField, ArrayList folderNames,
					   ArrayList folderPaths, int[] selectedIndex) {
		this.activity = activity;
		this.container = container;
		this.searchField = searchField;
		this.folderNames = folderNames;
		this.folderPaths = folderPaths;
		this.selectedIndex = selectedIndex;
	}

	@Override
	public void run() {
		MainActivity activity = this.activity;
		// Every run clears the container and redraws all rows that match, so it can be called
		// again on each keystroke.
		container.removeAllViews();

		// The query is trimmed and lower-cased; an empty query matches every row.
		String query = searchField.getText().toString().trim().toLowerCase(Locale.ROOT);
		for (int i = 0; i < folderNames.size(); ++i) {
			// Row i > 0 reads folderPaths[i - 1]; row 0 has no path and shows a fixed label
			// instead.
			String folder = (i == 0) ? "모든 사진·동영상" : (String) folderPaths.get(i - 1);
			String displayName = (String) folderNames.get(i);
			// Matching is against the display name, which includes the count suffix, not against
			// the path.
			if (!displayName.toLowerCase(Locale.ROOT).contains(query)) continue;

			LinearLayout row = new LinearLayout(activity);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(activity.dp(12), activity.dp(12), activity.dp(12), activity.dp(12));
			// The selected row gets a tinted background; the others are white.
			row.setBackground(activity.roundedBackground(i == selectedIndex[0] ? 0xfffff0e1 : Color.WHITE, 14));

			LinearLayout textColumn = new LinearLayout(activity);
			textColumn.setOrientation(LinearLayout.VERTICAL);

			TextView titleView = new TextView(activity);
			String path = folder;
			// A trailing slash is removed first. For example "/DCIM/Camera/" becomes
			// "/DCIM/Camera", and the short name is then "Camera".
			if (path.endsWith("/")) path = path.substring(0, path.length() - 1);
			String shortName = i == 0 ? "전체 폴더" : path.substring(path.lastIndexOf('/') + 1);
			titleView.setText(shortName);
			titleView.setTextSize(17f);
			titleView.setTypeface(null, Typeface.BOLD);
			titleView.setTextColor(0xff202a2e);
			textColumn.addView(titleView);

			TextView pathView = new TextView(activity);
			pathView.setText(folder);
			pathView.setTextSize(12f);
			pathView.setTextColor(0xff877c76);
			pathView.setMaxLines(2);
			pathView.setEllipsize(TextUtils.TruncateAt.END);
			textColumn.addView(pathView);
			row.addView(textColumn, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

			TextView countView = new TextView(activity);
			// The count is whatever follows the last " · " (three characters). For example "Camera
			// · 120" gives "120"; with no separator it is empty.
			int separator = displayName.lastIndexOf(" · ");
			String count = separator >= 0 ? displayName.substring(separator + 3) : "";
			countView.setText(count + (i == selectedIndex[0] ? "  ✓" : ""));
			countView.setTextSize(14f);
			countView.setTextColor(0xff94440e);
			row.addView(countView);

			LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			rowParams.setMargins(0, 0, 0, activity.dp(8));
			container.addView(row, rowParams);

			// The row keeps its original index i even when filtered, so a click picks the right
			// entry in folderNames and in the spinner.
			row.setTag(i);
			row.setOnClickListener(new FolderSelectListener(activity, selectedIndex, i, container, folderNames));
		}
	}

}
