package app.pairing.ui;

import android.content.DialogInterface;

import com.belbetix.pairing.MainActivity;

/** The photo-access prompt's dismiss listener: once it closes, the activity no longer holds it. */
public final class PermissionDismissListener implements DialogInterface.OnDismissListener {
    public final MainActivity activity;
    public final int mode;

    public PermissionDismissListener(MainActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        activity.permissionDialog = null;
    }
}
