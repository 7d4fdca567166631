/*
 * Click listener whose action decides what happens to the target: action 0 toggles a TextView
 * between VISIBLE and GONE, action 1 dismisses an AlertDialog, and any other action dismisses a
 * plain Dialog.
 */
package app.pairing.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

public final class DialogClickListener implements View.OnClickListener {
    public final int action;
    /**
     * The target is held as KeyEvent.Callback because View and Dialog both implement it. Each
     * branch casts it to the type it expects.
     */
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
                TextView textView = (TextView) callback;
                boolean visible = textView.getVisibility() == View.VISIBLE;
                textView.setVisibility(visible ? View.GONE : View.VISIBLE);
                break;
            case 1:
                ((AlertDialog) callback).dismiss();
                break;
            default:
                ((Dialog) callback).dismiss();
                break;
        }
    }
}
