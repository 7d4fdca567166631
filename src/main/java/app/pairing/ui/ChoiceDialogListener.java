/*
 * Click handler for a two-choice dialog about media permission; the retry flag chosen at
 * construction decides the action, and the clicked button index is ignored.
 */
package app.pairing.ui;

import android.content.DialogInterface;

import com.belbetix.pairing.MainActivity;

public final class ChoiceDialogListener implements DialogInterface.OnClickListener {

	public final MainActivity activity;
	public final boolean retry;

	public ChoiceDialogListener(MainActivity activity, boolean retry) {
		this.activity = activity;
		this.retry = retry;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		MainActivity activity = this.activity;
		boolean retry = this.retry;
		// With retry set, the user is sent to the app's system settings; otherwise the runtime
		// permission request is shown again.
		if (retry) activity.openAppSettings();
		else activity.requestMediaPermissions();
	}

}
