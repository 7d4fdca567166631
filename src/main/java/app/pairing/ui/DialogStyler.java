/*
 * Restyles an AlertDialog each time it is shown: StyledDialogBuilder.create registers it as the
 * show listener, and onShow then gives the window a rounded solid background and a width cap,
 * enlarges and recolours the message and title text, and resizes the buttons. All sizes go through
 * activity.dp of the builder's activity. Each view lookup is guarded, so a dialog without a
 * window, message, title or some buttons is still styled wherever it can be.
 */
package app.pairing.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.belbetix.pairing.MainActivity;

public final class DialogStyler implements DialogInterface.OnShowListener {
    public final StyledDialogBuilder builder;
    public final AlertDialog dialog;

    public DialogStyler(StyledDialogBuilder builder, AlertDialog dialog) {
        this.builder = builder;
        this.dialog = dialog;
    }

    @Override
    public void onShow(DialogInterface shownDialog) {
        StyledDialogBuilder target = builder;
        AlertDialog dialog = this.dialog;
        MainActivity activity = target.activity;

        // getWindow can return null; in that case only the text and button styling below is
        // applied.
        if (dialog.getWindow() != null) {
            GradientDrawable background = new GradientDrawable();

            background.setColor(
                    0xFFFFFAF6
            );

            background.setCornerRadius(
                    activity.dp(22)
            );

            dialog.getWindow()
                    .setBackgroundDrawable(background);

            // The width is the smaller of activity.dp(600) and the screen width less
            // activity.dp(32), so a narrow screen keeps a side margin and a wide one stops at the
            // fixed cap.
            int limit = Math.min(
                    activity.dp(600),
                    activity.getResources()
                            .getDisplayMetrics()
                            .widthPixels - activity.dp(32)
            );

            dialog.getWindow().setLayout(
                    limit,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
        }

        TextView message =
                dialog.findViewById(
                        android.R.id.message
                );

        if (message != null) {
            message.setTextSize(18);

            message.setTextColor(
                    0xFF35423E
            );

            message.setLineSpacing(
                    activity.dp(5),
                    1.0f
            );
        }

        // The title view has no public id constant, so its id is looked up by name in the platform
        // package; an id that finds nothing leaves title null and skips this styling.
        TextView title =
                dialog.findViewById(
                        activity
                                .getResources()
                                .getIdentifier(
                                        "alertTitle",
                                        "id",
                                        "android"
                                )
                );

        if (title != null) {
            title.setTextSize(24);

            title.setTextColor(
                    0xFF26342D
            );
        }

        int[] buttons = {
                AlertDialog.BUTTON_POSITIVE,
                AlertDialog.BUTTON_NEGATIVE,
                AlertDialog.BUTTON_NEUTRAL
        };

        // Buttons the dialog never set come back null and are skipped, so a dialog with only a
        // positive button still works.
        for (int which : buttons) {
            Button button =
                    dialog.getButton(which);

            if (button == null) {
                continue;
            }

            button.setTextSize(18);

            button.setAllCaps(false);

            button.setMinHeight(
                    activity.dp(54)
            );

            button.setPadding(
                    activity.dp(14),
                    activity.dp(8),
                    activity.dp(14),
                    activity.dp(8)
            );
        }
    }
}
