package app.pairing.ui;

import android.content.DialogInterface;
import android.view.View;

import app.pairing.transfer.ScanController;

import com.belbetix.pairing.MainActivity;

/**
 * Mode 0 is the "백업 완료" OK (hides the finished transfer's progress), 1 opens app settings,
 * 2 is "나중에" (partial access stays), 3 is the scanner's error dialog OK (finishes the capture
 * activity).
 */
public final class DialogChoiceListener implements DialogInterface.OnClickListener {
    public final Object target;
    public final int mode;

    public DialogChoiceListener(Object target, int mode) {
        this.target = target;
        this.mode = mode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0 -> {
                MainActivity activity = (MainActivity) target;
                activity.progressBar.setVisibility(View.GONE);
                activity.progressText.setText("");
            }
            case 1 -> ((MainActivity) target).openAppSettings();
            case 3 -> ((ScanController) target).activity.finish();
            default -> {
            }
        }
    }
}
