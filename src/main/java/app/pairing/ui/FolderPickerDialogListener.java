/*
 * Opens the folder picker dialog when the folder button is clicked. The list is drawn by
 * FolderListRenderer and redrawn on every search keystroke. The confirm button writes the chosen
 * index back to the spinner and the button label. The one-element selectedIndex array starts from
 * the spinner's current position and is the only state shared between the renderer, the row clicks
 * and the confirm button.
 */
package app.pairing.ui;

import android.graphics.Color;
import android.app.Dialog;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belbetix.pairing.MainActivity;

import java.util.ArrayList;

public final class FolderPickerDialogListener implements View.OnClickListener {

	public final MainActivity activity;

	public final ArrayList folderNames;
	public final ArrayList folderPaths;

	public final Spinner spinner;
	public final Button button;

	public FolderPickerDialogListener(MainActivity activity, ArrayList folderNames, ArrayList folderPaths, Spinner spinner,
							   Button button) {
		this.activity = activity;
		this.folderNames = folderNames;
		this.folderPaths = folderPaths;
		this.spinner = spinner;
		this.button = button;
	}

	@Override
	public void onClick(View selectFolderButton) {
		MainActivity activity = this.activity;
		ArrayList folderNames = this.folderNames;
		ArrayList folderPaths = this.folderPaths;
		Spinner spinner = this.spinner;
		Button button = this.button;

		// The index sits in an array so listeners created here can change it and the renderer and
		// confirm button read the new value.
		int[] selectedIndex = new int[]{spinner.getSelectedItemPosition()};
		FolderSpinnerHolder holder = new FolderSpinnerHolder(spinner, button, folderNames);

		// The dialog is also stored in activity.activeDialog, so the activity keeps a reference to
		// the open dialog.
		Dialog dialog = activity.activeDialog = new Dialog(activity);

		LinearLayout contents = new LinearLayout(activity);
		contents.setOrientation(LinearLayout.VERTICAL);
		contents.setPadding(activity.dp(20), activity.dp(20), activity.dp(20), activity.dp(16));
		contents.setBackground(activity.roundedBackground(0xfffffaf6, 24));

		TextView heading = new TextView(activity);
		heading.setText("백업할 폴더 선택");
		heading.setTextSize(24f);
		heading.setTypeface(null, Typeface.BOLD);
		heading.setTextColor(0xff202a2e);
		contents.addView(heading);

		TextView description = new TextView(activity);
		description.setText("폴더를 선택하면 사진과 동영상을 볼 수 있어요");
		description.setTextSize(13f);
		description.setTextColor(0xff877c76);
		description.setPadding(0, activity.dp(8), 0, activity.dp(14));
		contents.addView(description);

		EditText searchInput = new EditText(activity);
		searchInput.setSingleLine(true);
		searchInput.setHint("폴더 이름으로 검색");
		searchInput.setTextSize(15f);
		searchInput.setPadding(activity.dp(14), 0, activity.dp(14), 0);
		searchInput.setBackground(activity.roundedBackground(0xfff3ede7, 12));
		contents.addView(searchInput, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.dp(48)));

		ScrollView folderScroller = new ScrollView(activity);
		// A zero height with weight 1 lets the scroller take whatever vertical space the heading,
		// search field and buttons leave.
		folderScroller.setFillViewport(false);
		LinearLayout folderList = new LinearLayout(activity);
		folderList.setOrientation(LinearLayout.VERTICAL);
		folderScroller.addView(folderList);
		LinearLayout.LayoutParams scrollerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
		scrollerParams.setMargins(0, activity.dp(12), 0, activity.dp(12));
		contents.addView(folderScroller, scrollerParams);

		FolderListRenderer refreshFolderList = new FolderListRenderer(activity, folderList, searchInput, folderNames,
				folderPaths, selectedIndex);
		// Mode 1 of TextChangeWatcher re-runs the renderer on every text change.
		searchInput.addTextChangedListener(new TextChangeWatcher(refreshFolderList, 1));

		Button cancel = new Button(activity);
		cancel.setText("취소");
		activity.styleButton(cancel, 0xfff3e9e2, 0xff51413c);
		cancel.setOnClickListener(new DialogDismissListener(dialog, 2));

		LinearLayout actionRow = new LinearLayout(activity);

		LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(0, activity.dp(50), 1);
		cancelParams.setMargins(0, 0, activity.dp(6), 0);
		actionRow.addView(cancel, cancelParams);

		Button selectFolder = new Button(activity);
		selectFolder.setText("이 폴더 보기");
		activity.styleButton(selectFolder, 0xfff07824, Color.WHITE);
		// Mode 1 of SelectionToggleListener applies selectedIndex to the spinner and button, then
		// dismisses the dialog.
		selectFolder.setOnClickListener(new SelectionToggleListener(holder, selectedIndex, dialog, 1));
		LinearLayout.LayoutParams selectParams = new LinearLayout.LayoutParams(0, activity.dp(50), 1);
		selectParams.setMargins(activity.dp(6), 0, 0, 0);
		actionRow.addView(selectFolder, selectParams);
		contents.addView(actionRow);
		dialog.setContentView(contents);
		dialog.show();
		// A transparent window background lets the rounded background of the contents show
		// through.
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		// The window is sized once shown: screen width less 32dp, and 80% of screen height. For
		// example, a 1080×2400 screen at a density of 3 gives 984×1920.
		dialog.getWindow().setLayout(activity.getResources().getDisplayMetrics().widthPixels - activity.dp(32),
				(int) (activity.getResources().getDisplayMetrics().heightPixels * 0.80));
		// The first render is done explicitly, since the text watcher fires only when the search
		// text changes.
		refreshFolderList.run();
	}

}
