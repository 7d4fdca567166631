/*
 * Polls PcTransferService.transferServer on the main thread through activity.mainHandler and
 * reposts itself every 1000 ms. It stops rescheduling once the dialog is no longer showing, so it
 * must first be posted after the dialog is shown. It reads the server's closed flag, code and
 * deadline directly.
 */
package app.pairing.ui;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.TextView;

import com.belbetix.pairing.MainActivity;
import com.belbetix.pairing.PcTransferService;

// 대화상자가 열려 있는 동안 1초마다 PC 다운로드 주소, 연결 코드, 남은 유효 시간과 전송 상태를 갱신한다.
public final class StatusUpdater implements Runnable {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final TextView addressView;
    public final TextView codeView;
    public final Button actionButton;
    public final TextView validityView;
    public StatusUpdater(
            MainActivity activity,
            AlertDialog dialog,
            TextView addressView,
            TextView codeView,
            Button actionButton,
            TextView validityView) {
        this.activity = activity;
        this.dialog = dialog;
        this.addressView = addressView;
        this.codeView = codeView;
        this.actionButton = actionButton;
        this.validityView = validityView;
    }

    @Override
    public void run() {
        if (!dialog.isShowing()) return;

        PcDownloadServer current = PcTransferService.transferServer;
        // Enablement depends only on the closed flag, not on the deadline; a server that is past
        // its deadline but still open shows a countdown of 0분 0초.
        boolean actionEnabled = current != null && !current.closed;

        addressView.setText(
                current == null ? "주소 준비 중…" : current.getUrl());

        codeView.setText(
                current == null ? "" : "연결 코드  " + current.code);

        actionButton.setEnabled(actionEnabled);

        long remaining = 0;

        if (actionEnabled && !current.closed) {
            // Rounds the remaining nanoseconds up to whole seconds: 61.2 s left gives 62, shown as
            // 1분 2초. A passed deadline gives a quotient of zero or less, which is clamped to 0.
            remaining = Math.max(
                    0L,
                    (current.deadline
                            - System.nanoTime()
                            + 999_999_999L)
                            / 1_000_000_000L
            );
        }

        validityView.setText(
                PcTransferService.statusMessage
                        + (actionEnabled
                        ? "\n유효 시간 "
                        + remaining / 60
                        + "분 "
                        + remaining % 60
                        + "초 · 다른 앱으로 이동해도 "
                        + "유지됩니다."
                        : "\n주소가 만료됐어요. 닫은 뒤 "
                        + "‘PC에 백업툴 설치’를 다시 "
                        + "눌러 주세요.")
        );

        // Reposting only at the end keeps a single pending run per updater, and the return at the
        // top ends the cycle once the dialog is gone.
        activity.mainHandler.postDelayed(this, 1000);
    }
}
