/*
 * Handles taps on two transfer buttons, with mode saying which one. Both disable the tapped
 * button, show a preparing message and start FileCopyTask on a new thread with the same mode. Mode
 * 0 may first ask once for notification permission. When a transfer server is already open, it
 * shows the delivery dialog instead of starting another task.
 */
package app.pairing.ui;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.widget.Button;

import com.belbetix.pairing.MainActivity;
import com.belbetix.pairing.PcTransferService;

public final class TransferClickListener implements View.OnClickListener {
    public final int            mode;
    public final MainActivity   activity;
    public final Button         button;
    public TransferClickListener(MainActivity activity, Button button, int mode) {
        this.mode     = mode;
        this.activity = activity;
        this.button   = button;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0 -> {
                MainActivity activity = this.activity;
                Button btn = this.button;
                if (Build.VERSION.SDK_INT >= 33 && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    final SharedPreferences prefs = activity.getSharedPreferences("ui_preferences", Context.MODE_PRIVATE);
                    // The preference is written before the request, so the prompt is offered only
                    // once while the preference is kept, even if it is dismissed. The tap carries
                    // on without waiting for the answer.
                    if (!prefs.getBoolean("transfer_notification_prompt", false)) {
                        activity.getSharedPreferences("ui_preferences", Context.MODE_PRIVATE).edit().putBoolean("transfer_notification_prompt", true).apply();
                        activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 41);
                    }
                }
                if (PcTransferService.transferServer != null && !PcTransferService.transferServer.closed) activity.showDeliveryDialog();
                else {
                    // Disabling the button before the thread starts keeps repeat taps from
                    // starting a second copy task.
                    btn.setEnabled(false);
                    activity.showStatus("PC 다운로드 주소를 준비하고 있어요.");
                    new Thread(new FileCopyTask(activity, btn, 0)).start();
                }
            }
            default -> {
                MainActivity activity = this.activity;
                Button button = this.button;
                button.setEnabled(false);
                activity.showStatus("노트북 프로그램 파일을 준비하고 있습니다.");
                new Thread(new FileCopyTask(activity, button, 1)).start();
            }
        }
    }
}
