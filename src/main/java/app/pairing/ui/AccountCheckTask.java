/*
 * Runs one of two background jobs chosen by mode, casting the Object fields to whatever that mode
 * needs. Mode 0 posts the app's install time and the device model to the account status endpoint.
 * It then hands the reply or the exception to BackupTask on the UI thread. Any other mode builds a
 * square thumbnail for a file entry and hands it to ScanResultTask on the UI thread.
 */
package app.pairing.ui;

import android.graphics.Bitmap;
import android.os.Build;
import android.util.Size;
import android.widget.ImageView;

import com.belbetix.pairing.MainActivity;

import app.pairing.transfer.ScanResultTask;

import org.json.JSONObject;

public final class AccountCheckTask implements Runnable {
    public final int     mode;
    public final Object  host;
    public final Object  input;
    public final int     size;
    public final Object  extra;
    public AccountCheckTask(Object host, Object input, int size, Object extra, int mode) {
        this.mode  = mode;
        this.host  = host;
        this.input = input;
        this.size  = size;
        this.extra = extra;
    }

    @Override
    public final void run() {
        Object host = this.host;
        Object extra = this.extra;
        Object input = this.input;
        switch (mode) {
            case 0 -> {
                // In mode 0, input is the PC host, size is the port and extra is the session
                // token. The host and token are passed on to BackupTask so it can drop replies
                // meant for a connection that has since changed.
                String device = (String) input;
                int sourcePort = this.size;
                String sourceToken = (String) extra;
                MainActivity activity = (MainActivity) host;
                try {
                    // firstInstallTime is in milliseconds, so dividing by 1000 sends whole
                    // seconds.
                    JSONObject result = activity.postJson(device, sourcePort, "/account/status", new JSONObject()
                            .put("installed_at", activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).firstInstallTime / 1000)
                            .put("name", Build.MODEL), sourceToken);
                    activity.runOnUiThread(new BackupTask(activity, device, sourceToken, result, 1));
                } catch (Exception e) {
                    activity.runOnUiThread(new BackupTask(activity, device, sourceToken, e, 2));
                }
            }
            default -> {
                FileEntry source = (FileEntry) input;
                int pixels = this.size;
                ImageView target = (ImageView) extra;
                MainActivity activity = ((PageGridRenderer) host).activity;
                try {
                    // Below API 29 no thumbnail is loaded, and any load failure is swallowed, so
                    // the target view keeps whatever it showed before.
                    if (Build.VERSION.SDK_INT >= 29) {
                        Bitmap bitmap = ThumbnailLoader.load(activity.getContentResolver(), source.uri, new Size(pixels, pixels));
                        activity.runOnUiThread(new ScanResultTask(target, bitmap, 7));
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }
}
