/*
 * Registered as a dialog's cancel listener, onCancel ignores the dialog it is given and finishes
 * the activity held by the ScanController from its constructor.
 */
package app.pairing.transfer;

import android.content.DialogInterface;

/** Cancelling the scanner's error dialog finishes the capture activity. */
public final class ErrorDialogCancelListener implements DialogInterface.OnCancelListener {
    public final ScanController controller;

    public ErrorDialogCancelListener(ScanController controller) {
        this.controller = controller;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        controller.activity.finish();
    }
}
