/*
 * Runnable that applies one of two sets of UI changes to MainActivity, chosen by action. Action 0
 * switches the whole screen between its connected and disconnected layouts from the connected
 * flag. On disconnect it also resets the selection and transfer state. Any other action resets the
 * pause and cancel controls after a backup is cancelled and, when the flag is true, shows a dialog
 * saying the computer cancelled it. Because it touches views directly, it has to run on the UI
 * thread.
 */
package app.pairing.ui;

import android.app.Dialog;
import android.view.View;

import com.belbetix.pairing.MainActivity;

public final class ConnectionStateUpdater implements Runnable {
    public final int action;
    public final MainActivity activity;
    /**
     * For action 0 this is the new connection state. For any other action it decides whether the
     * cancelled-by-computer dialog is shown.
     */
    public final boolean connected;

    public ConnectionStateUpdater(MainActivity activity, boolean connected, int action) {
        this.action = action;
        this.activity = activity;
        this.connected = connected;
    }

    @Override
    public final void run() {
        // Action 0 means a connection change. Every other value falls through to the cancellation
        // reset under default.
        switch (action) {
            case 0:
                MainActivity mainActivity = this.activity;
                boolean connected = this.connected;
                View pairingPanel = mainActivity.pairingPanel;
                if (pairingPanel != null) {
                    // The scroll view is switched only when pairingPanel exists.
                    pairingPanel.setVisibility(connected ? View.GONE : View.VISIBLE);
                    mainActivity.scrollView.setVisibility(connected ? View.VISIBLE : View.GONE);
                }
                // Unlike the panel above, these views are toggled whether or not pairingPanel
                // exists.
                mainActivity.titleText.setVisibility(connected ? View.GONE : View.VISIBLE);
                mainActivity.instructionsText.setVisibility(connected ? View.GONE : View.VISIBLE);
                if (!connected) {
                    mainActivity.statusText.setText("사진 백업을 시작하려면 PC와 연결이 필요해요");
                }
                mainActivity.connectionStatus.setText(connected ? "●  PC에 연결됨" : "●  연결 안 됨");
                mainActivity.updateAccountButton();
                // The status refresh runs only on the connected path, with lastStatusRefresh set
                // to 0 just before it.
                if (connected) {
                    mainActivity.lastStatusRefresh = 0L;
                    mainActivity.refreshStatus();
                }
                mainActivity.connectionStatus.setTextColor(connected ? 0xff94440e : 0xffc34d40);
                mainActivity.connectionStatus.setBackground(mainActivity.roundedBackground(connected ? 0xffffe5d0 : 0xffffe8e2, 22));
                mainActivity.pcPickButton.setVisibility(connected ? View.VISIBLE : View.GONE);
                mainActivity.phonePickButton.setVisibility(connected ? View.VISIBLE : View.GONE);
                mainActivity.disconnectButton.setVisibility(connected ? View.VISIBLE : View.GONE);
                // The settings button needs two conditions at once: a live connection and a true
                // needsMediaPermission(). If either is missing, it is hidden.
                mainActivity.settingsButton.setVisibility((connected && mainActivity.needsMediaPermission()) ? View.VISIBLE : View.GONE);
                mainActivity.heroImage.setVisibility(connected ? View.GONE : View.VISIBLE);
                mainActivity.pcQrButton.setVisibility(connected ? View.GONE : View.VISIBLE);
                mainActivity.installButton.setVisibility(connected ? View.GONE : View.VISIBLE);
                // On disconnect every selection and transfer control is hidden, and the selection
                // flags are forced to their idle values, so a later reconnect starts with an empty
                // selectedFiles and an empty selectionOwner.
                if (!connected) {
                    mainActivity.cancelButton.setVisibility(View.GONE);
                    mainActivity.pauseButton.setVisibility(View.GONE);
                    mainActivity.retryButton.setVisibility(View.GONE);
                    mainActivity.cancelTransferButton.setVisibility(View.GONE);
                    mainActivity.selectionText.setVisibility(View.GONE);
                    mainActivity.pickerList.setVisibility(View.GONE);
                    mainActivity.cancelled = true;
                    mainActivity.selectionLoaded = true;
                    mainActivity.folderLoading = false;
                    // Each dialog is dismissed only if one is open, then its field is nulled, so a
                    // second disconnect finds nothing left to dismiss.
                    Dialog permissionDialog = mainActivity.permissionDialog;
                    if (permissionDialog != null) {
                        permissionDialog.dismiss();
                        mainActivity.permissionDialog = null;
                    }
                    Dialog setupDialog = mainActivity.setupDialog;
                    if (setupDialog != null) {
                        setupDialog.dismiss();
                        mainActivity.setupDialog = null;
                    }
                    mainActivity.selectionOwner = "";
                    mainActivity.progressText.setText("");
                    mainActivity.sendSelectedButton.setVisibility(View.GONE);
                    mainActivity.selectedFiles.clear();
                }
                // The progress bar is hidden only on disconnect. On connect it keeps whatever
                // visibility it already had.
                if (!connected) {
                    mainActivity.progressBar.setVisibility(View.GONE);
                    break;
                }
                break;
            // Cancellation reset: the pause button gets its default label back, and both transfer
            // controls are disabled so they cannot be pressed again.
            default:
                MainActivity activity = this.activity;
                boolean result = this.connected;
                activity.pauseButton.setText("일시정지");
                activity.pauseButton.setEnabled(false);
                activity.cancelTransferButton.setEnabled(false);
                // If nothing is running, the bar and text drop to 0% with a cancelled label. A
                // running transfer keeps its current progress display.
                if (!activity.running) {
                    activity.progressBar.setProgress(0);
                    activity.progressText.setText("백업 취소 · 0%");
                }
                // The dialog appears only when the flag is true. With false, the reset happens
                // silently.
                if (result) {
                    new StyledDialogBuilder(activity, activity).setTitle("백업 취소").setMessage("컴퓨터에서 백업을 취소했습니다.").setPositiveButton("확인", null).show();
                    break;
                }
                break;
        }
    }
}
