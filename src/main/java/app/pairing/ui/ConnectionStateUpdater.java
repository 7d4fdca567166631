package app.pairing.ui;

import android.app.Dialog;
import android.view.View;

import com.belbetix.pairing.MainActivity;

/**
 * Must run on the UI thread because it touches views. Action 0 switches the screen between paired
 * and unpaired layouts. Any other action resets the pause and cancel controls after a cancel.
 */
public final class ConnectionStateUpdater implements Runnable {
    public final int action;
    public final MainActivity activity;
    public final boolean connected;

    public ConnectionStateUpdater(MainActivity activity, boolean connected, int action) {
        this.action = action;
        this.activity = activity;
        this.connected = connected;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                MainActivity mainActivity = this.activity;
                boolean connected = this.connected;
                View pairingPanel = mainActivity.pairingPanel;
                if (pairingPanel != null) {
                    // 8 is View.GONE and 0 is View.VISIBLE. The scroll view is switched only when
                    // pairingPanel exists.
                    pairingPanel.setVisibility(connected ? 8 : 0);
                    mainActivity.scrollView.setVisibility(connected ? 0 : 8);
                }
                mainActivity.titleText.setVisibility(connected ? 8 : 0);
                mainActivity.instructionsText.setVisibility(connected ? 8 : 0);
                if (!connected) {
                    mainActivity.statusText.setText("사진 백업을 시작하려면 PC와 연결이 필요해요");
                }
                mainActivity.connectionStatus.setText(connected ? "●  PC에 연결됨" : "●  연결 안 됨");
                mainActivity.updateAccountButton();
                if (connected) {
                    // Zeroed before refreshStatus is called, so that call already sees 0.
                    mainActivity.lastStatusRefresh = 0L;
                    mainActivity.refreshStatus();
                }
                mainActivity.connectionStatus.setTextColor(connected ? -7060466 : -3977920);
                mainActivity.connectionStatus.setBackground(mainActivity.roundedBackground(connected ? -6704 : -5918, 22));
                mainActivity.pcPickButton.setVisibility(connected ? 0 : 8);
                mainActivity.phonePickButton.setVisibility(connected ? 0 : 8);
                mainActivity.disconnectButton.setVisibility(connected ? 0 : 8);
                // Shown only when connected and media permission is still needed.
                mainActivity.settingsButton.setVisibility((connected && mainActivity.needsMediaPermission()) ? 0 : 8);
                mainActivity.heroImage.setVisibility(connected ? 8 : 0);
                mainActivity.pcQrButton.setVisibility(connected ? 8 : 0);
                mainActivity.installButton.setVisibility(connected ? 8 : 0);
                // On disconnect this hides the transfer controls, dismisses open dialogs and
                // clears the selection, so the next connection starts empty.
                if (!connected) {
                    mainActivity.cancelButton.setVisibility(8);
                    mainActivity.pauseButton.setVisibility(8);
                    mainActivity.retryButton.setVisibility(8);
                    mainActivity.cancelTransferButton.setVisibility(8);
                    mainActivity.selectionText.setVisibility(8);
                    mainActivity.pickerList.setVisibility(8);
                    mainActivity.cancelled = true;
                    mainActivity.selectionLoaded = true;
                    mainActivity.folderLoading = false;
                    Dialog permissionDialog = mainActivity.permissionDialog;
                    if (permissionDialog != null) {
                        permissionDialog.dismiss();
                        // Fields are nulled after dismiss, so a second disconnect does not dismiss
                        // the same dialog again.
                        mainActivity.permissionDialog = null;
                    }
                    Dialog setupDialog = mainActivity.setupDialog;
                    if (setupDialog != null) {
                        setupDialog.dismiss();
                        mainActivity.setupDialog = null;
                    }
                    mainActivity.statusMessage = "";
                    mainActivity.progressText.setText("");
                    mainActivity.sendSelectedButton.setVisibility(8);
                    mainActivity.selectedFiles.clear();
                }
                if (!connected) {
                    mainActivity.progressBar.setVisibility(8);
                    break;
                }
                break;
            default:
                MainActivity activity = this.activity;
                boolean result = this.connected;
                activity.pauseButton.setText("일시정지");
                activity.pauseButton.setEnabled(false);
                activity.cancelTransferButton.setEnabled(false);
                // The bar is reset to 0 only when no transfer is still running.
                if (!activity.running) {
                    activity.progressBar.setProgress(0);
                    activity.progressText.setText("백업 취소 · 0%");
                }
                // In this branch the flag only decides whether the cancel notice dialog is shown.
                if (result) {
                    new StyledDialogBuilder(activity, activity).setTitle("백업 취소").setMessage("컴퓨터에서 백업을 취소했습니다.").setPositiveButton("확인", null).show();
                    break;
                }
                break;
        }
    }
}
