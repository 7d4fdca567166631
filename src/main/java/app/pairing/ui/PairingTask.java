/*
 * Runnable that does one of three jobs chosen by action, and first and second hold different types
 * for each. Action 0 pairs with the PC by posting the code and phone secret to /pair. It stores
 * host and token, marks the activity connected, starts a command-poll thread and continues with
 * media setup, and it turns any failure into a status message. Action 1 runs on the UI thread
 * after FileCopyTask has prepared the file: it starts PcTransferService in the foreground and
 * shows the delivery dialog. Any other action shares the prepared ZIP through a FileProvider
 * chooser.
 */
package app.pairing.ui;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;

import androidx.core.content.FileProvider;

import com.belbetix.pairing.MainActivity;
import com.belbetix.pairing.PcTransferService;

import java.io.File;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

public final class PairingTask implements Runnable {
    public final int action;
    public final MainActivity activity;
    /**
     * Types by action: 0 holds the host and code Strings, 1 holds a Button and an Inet4Address,
     * and every other action holds a File and a Button.
     */
    public final Object first;
    public final Object second;

    public PairingTask(MainActivity activity, Object first, Object second, int action) {
        this.action = action;
        this.activity = activity;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                final String host = (String) first;
                final String code = (String) second;
                try {
                    // The token argument is null because this request is the one that obtains the
                    // token. If the reply lacks "token", getString throws and the catch below
                    // reports it.
                    JSONObject json = activity.postJson(host, activity.port, "/pair", new JSONObject().put("code", code).put("phone_secret", activity.getOrCreateSecret()), null);
                    // host and token are stored only after a successful reply, so a failed pairing
                    // leaves the earlier values untouched.
                    activity.host = host;
                    activity.token = json.getString("token");
                    activity.setConnected(true);
                    activity.showStatus("PC에 연결됐습니다. 백업할 곳을 선택하세요.");
                    activity.keepRunning = true;
                    // Each pairing increments generation and gives the new poll thread its own
                    // number, so a thread started by an earlier pairing holds a smaller value than
                    // activity.generation.
                    int generation = ++activity.generation;
                    new Thread(new CommandPollRunnable(activity, generation)).start();
                    // The two checks are independent: connectIfReady runs when permission is held,
                    // and ActivityActionTask 14 is posted to the UI thread whenever
                    // needsMediaPermission() is true.
                    if (activity.hasMediaPermission()) {
                        activity.connectIfReady();
                    }
                    if (activity.needsMediaPermission()) {
                        activity.runOnUiThread(new ActivityActionTask(activity, 14));
                    }
                } catch (Exception e) {
                    String status;
                    if (e instanceof SSLException) {
                        // Walks to the deepest cause. It also stops when a cause points to itself,
                        // which keeps the loop from spinning.
                        Throwable root = e;
                        while (root.getCause() != null && root.getCause() != root) {
                            root = root.getCause();
                        }
                        String message = root.getMessage();
                        // A root message containing the fingerprint text gets a dedicated QR hint.
                        // Otherwise both class names are shown with at most 120 characters of the
                        // root message, so a 300-character message is cut to its first 120.
                        status = message != null && message.contains("QR fingerprint mismatch") ? "QR 인증서가 실제 PC와 다릅니다. PC의 이전 QR 창을 닫고 새 QR을 열어 스캔하세요." : "TLS 연결 실패: " + e.getClass().getSimpleName() + " / " + root.getClass().getSimpleName() + (message == null ? "" : " (" + message.substring(0, Math.min(120, message.length())) + ")");
                    } else {
                        // Timeouts and refused connections get a Wi-Fi and firewall hint. An
                        // IllegalStateException with a message shows that message as it is.
                        // Anything else shows a generic failure with the class name.
                        status = !(e instanceof SocketTimeoutException) && !(e instanceof ConnectException) ? (e instanceof IllegalStateException && e.getMessage() != null) ? e.getMessage() : "연결 실패: " + e.getClass().getSimpleName() : "연결 실패: PC와 같은 Wi-Fi인지, PC 방화벽에서 연결을 허용했는지 확인하세요.";
                    }
                    activity.showStatus(status);
                }
                break;
            case 1:
                final Button button = (Button) this.first;
                final Inet4Address address = (Inet4Address) this.second;
                button.setEnabled(true);
                // The button is re-enabled first, so it is usable again even when the activity is
                // closing and the service start is skipped.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    break;
                }
                try {
                    // The static status text is set before the service is started.
                    PcTransferService.statusMessage = "새 주소를 준비하고 있어요.";
                    // The address is passed as a dotted string. renew is false for this start.
                    activity.startForegroundService(new Intent(activity, PcTransferService.class).setAction("com.belbetix.START_PC_TRANSFER").putExtra("address", address.getHostAddress()).putExtra("renew", false));
                    activity.showDeliveryDialog();
                    break;
                } catch (Exception e) {
                    activity.showStatus("주소 준비 실패: " + e.getMessage());
                    break;
                }
            default:
                final File file = (File) this.first;
                final Button shareButton = (Button) this.second;
                try {
                    // getUriForFile throws IllegalArgumentException when the file is outside the
                    // provider's configured paths. The catch below turns that into a status
                    // message.
                    final Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".pcfiles", file);
                    final Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("application/zip");
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    // Both the ClipData and FLAG_GRANT_READ_URI_PERMISSION are set so the
                    // receiving app is allowed to read the content URI.
                    intent.setClipData(ClipData.newRawUri("My Backup PC", uri));
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    activity.startActivity(Intent.createChooser(intent, "노트북으로 프로그램 보내기"));
                    activity.showStatus("노트북에서 ZIP 전체를 풀고 내 백업.exe를 실행하세요.");
                } catch (Exception e) {
                    activity.showStatus("파일 공유 실패: " + e.getClass().getSimpleName());
                } finally {
                    // The share button is re-enabled whether the chooser opened or failed.
                    shareButton.setEnabled(true);
                }
                break;
        }
    }
}
