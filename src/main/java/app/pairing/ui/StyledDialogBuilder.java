/*
 * An AlertDialog.Builder on the Material light alert theme whose create attaches a DialogStyler to
 * every dialog it builds; show is routed through that create, so shown dialogs are styled too.
 */
package app.pairing.ui;

import android.app.AlertDialog;
import android.content.Context;

import com.belbetix.pairing.MainActivity;

public final class StyledDialogBuilder extends AlertDialog.Builder {
    public final MainActivity activity;

    public StyledDialogBuilder(MainActivity activity, Context context) {
        super(context, android.R.style.Theme_Material_Light_Dialog_Alert);
        this.activity = activity;
    }

    @Override
    public AlertDialog create() {
        AlertDialog dialog = super.create();
        dialog.setOnShowListener(new DialogStyler(this, dialog));
        return dialog;
    }

    @Override
    public AlertDialog show() {
        AlertDialog dialog = create();
        dialog.show();
        return dialog;
    }
}
