/*
 * Handles the buttons of the photo selection dialog, chosen by mode. Mode 0 closes the dialog but
 * keeps the connection, and mode 1 closes it and opens the app's settings. Any other mode opens
 * the system picker for images and videos, provided the destination is ready.
 */
package app.pairing.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;

import com.belbetix.pairing.MainActivity;

public final class PickerButtonListener implements View.OnClickListener {

	public final int mode;

	public final MainActivity activity;
	public final Dialog dialog;

	public PickerButtonListener(MainActivity activity, Dialog dialog, int mode) {
		this.mode = mode;
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		switch (mode) {
			case 0 -> {
				MainActivity activity = this.activity;
				Dialog dialog = this.dialog;
				dialog.dismiss();
				activity.showStatus("사진 선택을 종료했습니다. 연결은 유지됩니다.");
			}
			case 1 -> {
				MainActivity activity = this.activity;
				Dialog dialog = this.dialog;
				dialog.dismiss();
				activity.openAppSettings();
			}
			default -> {
				MainActivity activity = this.activity;
				Dialog dialog = this.dialog;
				// selectionLoaded is set before the readiness check, so it stays set even when the
				// picker does not open.
				activity.selectionLoaded = true;
				dialog.dismiss();
				// When the destination is not ready, an activity action is posted and the picker
				// is not launched.
				if (!activity.destinationReady) {
					activity.runOnUiThread(new ActivityActionTask(activity, 9));
					return;
				}

				Intent pick;
				// From API 33 on, the system photo picker is used with its largest allowed count.
				// Older versions use the document picker, limited to image and video MIME types,
				// with multiple selection allowed.
				if (Build.VERSION.SDK_INT >= 33) {
					pick = new Intent(MediaStore.ACTION_PICK_IMAGES);
					pick.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, MediaStore.getPickImagesMaxLimit());
				} else {
					pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
					pick.setType("*/*");
					pick.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
					pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
					pick.addCategory(Intent.CATEGORY_OPENABLE);
				}
				// The result arrives in the activity's onActivityResult under PICK_FILES_REQUEST.
				activity.startActivityForResult(pick, MainActivity.PICK_FILES_REQUEST);
			}
		}
	}

}
