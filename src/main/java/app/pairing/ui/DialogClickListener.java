package app.pairing.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.belbetix.pairing.MainActivity;

/**
 * Action 0 toggles a TextView, 1 dismisses an AlertDialog, and any other action dismisses a
 * Dialog. target must be that type or the cast throws.
 */
public final class DialogClickListener implements View.OnClickListener {
    public final int action;
    public final KeyEvent.Callback target;

    public DialogClickListener(KeyEvent.Callback target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        KeyEvent.Callback callback = this.target;
        switch (action) {
            case 0:
                int flags = MainActivity.defaultFlags;
                TextView textView = (TextView) callback;
                View view2 = textView;
                // Only VISIBLE counts as shown, so both INVISIBLE and GONE become VISIBLE.
                boolean visible = view2.getVisibility() == 0;
                view2.setVisibility(visible ? 8 : 0);
                break;
            case 1:
                int flags2 = MainActivity.defaultFlags;
                AlertDialog dialog = (AlertDialog) callback;
                dialog.dismiss();
                break;
            default:
                int flags3 = MainActivity.defaultFlags;
                Dialog dialog2 = (Dialog) callback;
                dialog2.dismiss();
                break;
        }
    }
}
