/*
 * Click handler that confirms the photo-picker dialog. It copies the checked photos into
 * activity.selectedFiles, clears the folder filters and, if a PC session still exists, starts the
 * backup.
 */
package app.pairing.ui;

import android.app.Dialog;
import android.view.View;

import com.belbetix.pairing.MainActivity;

import java.util.ArrayList;
import java.util.HashSet;

public final class ConfirmSelectionListener implements View.OnClickListener {

	public final MainActivity activity;
	public final HashSet selected;
	public final ArrayList photos;
	public final Dialog dialog;

	public ConfirmSelectionListener(MainActivity activity, HashSet selected, ArrayList photos, Dialog dialog) {
		this.activity = activity;
		this.selected = selected;
		this.photos = photos;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		MainActivity activity = this.activity;
		HashSet selected = this.selected;
		ArrayList photos = this.photos;
		Dialog dialog = this.dialog;
		// With nothing checked, the dialog stays open and a prompt is shown.
		if (selected.isEmpty()) {
			activity.showStatus("사진을 하나 이상 선택하세요.");
			return;
		}
		// selectedFiles is rebuilt by walking photos, so it follows the photo list's order, not
		// the order in which items were checked.
		activity.selectedFiles.clear();
		for (FileEntry entry : (ArrayList<FileEntry>) photos) {
			if (selected.contains(entry.path)) activity.selectedFiles.add(entry);
		}
		// Clearing both folder lists makes the backup use only the explicit file list.
		activity.excludedFolders = null;
		activity.includedFolders = null;
		activity.selectionLoaded = true;
		activity.folderLoading = false;
		dialog.dismiss();
		// The dialog is dismissed either way; a missing host or token only changes the message,
		// and no backup starts.
		if (activity.host == null || activity.token == null) {
			activity.showStatus("연결이 끊겼습니다. 새 QR로 연결하세요.");
		} else {
			activity.showStatus("선택한 사진 " + activity.selectedFiles.size() + "개를 PC에 전송합니다.");
			activity.startBackup();
		}
	}

}
