package app.pairing.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import com.belbetix.pairing.MainActivity;

/**
 * Mode 0 listens to the photo picker dialog: closed with no choice made, it releases the phone's
 * selection on the PC. Mode 2 is a button that dismisses the folder dialog.
 */
public final class DialogDismissListener implements DialogInterface.OnDismissListener, View.OnClickListener {
    public final Object target;
    public final int mode;

    public DialogDismissListener(Object target, int mode) {
        this.target = target;
        this.mode = mode;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        MainActivity activity = (MainActivity) target;
        if (!activity.selectionLoaded) activity.resetTransfer();
    }

    @Override
    public void onClick(View view) {
        ((Dialog) target).dismiss();
    }
}
