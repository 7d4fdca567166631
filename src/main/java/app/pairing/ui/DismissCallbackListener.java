/*
 * When a dialog is dismissed, this clears the activity's deliveryDialogShown flag and removes the
 * pending hideTask from mainHandler, so the hide step cannot run after the dialog is already gone.
 */
package app.pairing.ui;

import android.content.DialogInterface;

import com.belbetix.pairing.MainActivity;

public final class DismissCallbackListener implements DialogInterface.OnDismissListener {
    public final MainActivity activity;
    public final StatusUpdater hideTask;

    public DismissCallbackListener(MainActivity activity, StatusUpdater hideTask) {
        this.activity = activity;
        this.hideTask = hideTask;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        MainActivity activity = this.activity;
        activity.deliveryDialogShown = false;
        activity.mainHandler.removeCallbacks(this.hideTask);
    }
}
