/*
 * Background Runnable that copies a bundled ZIP asset into a pc_share folder under the app cache,
 * then hands the result to the UI thread. Action 0 reuses an existing copy, or builds one through
 * a temporary file, and posts PairingTask action 1 with the Wi-Fi address. Any other action
 * rewrites its copy on every run and posts PairingTask action 2 to share the file. Any exception
 * in either branch, including one from wifiAddress, goes to ErrorReportRunnable with action 0 or 1
 * to match the branch. All results reach the UI only through runOnUiThread.
 */
package app.pairing.ui;

import android.widget.Button;

import com.belbetix.pairing.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;

public final class FileCopyTask implements Runnable {
    public final int action;
    public final MainActivity activity;
    public final Button button;

    public FileCopyTask(MainActivity activity, Button button, int action) {
        this.action = action;
        this.activity = activity;
        this.button = button;
    }

    @Override
    public final void run() {
        final MainActivity activity = this.activity;
        final Button button = this.button;
        switch (action) {
            case 0:
                try {
                    // The address is resolved before any file work, so a failure here skips the
                    // copy entirely.
                    Inet4Address address = activity.wifiAddress();
                    final File shareDir = new File(activity.getCacheDir(), "pc_share");
                    // mkdirs is tried only when the folder is missing. If that fails, an
                    // IOException ends the task before any copy starts.
                    if (!shareDir.isDirectory() && !shareDir.mkdirs()) {
                        throw new IOException("파일 준비 폴더를 만들 수 없어요.");
                    }
                    final String assetName = "MyBackup_PC_1.38.zip";
                    final String name = "MyBackup_PC_download_1.38.zip";
                    final File file = new File(shareDir, name);
                    // In this task the target file is created only by the rename below, so if it
                    // already exists it is a finished copy and is reused as it is.
                    if (!file.isFile()) {
                        // Copy into a temporary file first so an interrupted copy is never taken as complete.
                        final File temp = new File(shareDir, "prepare-" + System.nanoTime() + ".tmp");
                        try {
                            // The asset is streamed in 64 KiB chunks until read returns -1.
                            byte[] buffer = new byte[65536];
                            try (InputStream in = activity.getAssets().open(assetName); OutputStream out = new FileOutputStream(temp)) {
                                while (true) {
                                    int read = in.read(buffer);
                                    if (read == -1) {
                                        break;
                                    }
                                    out.write(buffer, 0, read);
                                }
                            }
                            // The temporary file becomes the real file only here. If renameTo
                            // returns false, the failure is reported and the finally block removes
                            // the leftover.
                            if (!temp.renameTo(file)) {
                                throw new IOException("설치 파일 준비를 마치지 못했어요.");
                            }
                        } finally {
                            // After a successful rename the temp file no longer exists. This
                            // cleanup therefore only removes what a failed copy or rename left
                            // behind.
                            if (temp.exists()) {
                                temp.delete();
                            }
                        }
                    }
                    // Argument order matches PairingTask action 1: the Button first, the address
                    // second.
                    activity.runOnUiThread(new PairingTask(activity, button, address, 1));
                } catch (Exception e) {
                    activity.runOnUiThread(new ErrorReportRunnable(activity, button, e, 0));
                }
                break;
            default:
                try {
                    // Share path: it writes straight into the file under the asset's own name,
                    // truncating any earlier copy, with no reuse check.
                    final File shareDir = new File(activity.getCacheDir(), "pc_share");
                    if (!shareDir.isDirectory() && !shareDir.mkdirs()) {
                        throw new IOException("Cannot create share folder");
                    }
                    final String assetName = "MyBackup_PC_1.38.zip";
                    final String name = assetName;
                    final File file = new File(shareDir, name);

                    try (InputStream in = activity.getAssets().open(assetName); OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[65536];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                    }
                    // Argument order matches PairingTask's default action: the File first, the
                    // Button second.
                    activity.runOnUiThread(new PairingTask(activity, file, button, 2));
                } catch (Exception e) {
                    activity.runOnUiThread(new ErrorReportRunnable(activity, button, e, 1));
                }
                break;
        }
    }
}
