/*
 * Holds the counts passed to its constructor and, when run, writes them to MainActivity's
 * progressBar and progressText. The text shows files done out of files.size() and the byte totals
 * in MiB, followed by the ETA line.
 */
package app.pairing.ui;

import com.belbetix.pairing.MainActivity;

import java.util.ArrayList;
import java.util.Locale;

/** Shows the transfer's progress after each file: the bar in percent of bytes, and the text. */
public final class TransferProgressTask implements Runnable {
    public final MainActivity activity;
    public final int done;
    public final ArrayList files;
    public final long copiedBytes;
    public final long totalBytes;
    public final String etaText;

    public TransferProgressTask(MainActivity activity, int done, ArrayList files, long copiedBytes, long totalBytes,
            String etaText) {
        this.activity = activity;
        this.done = done;
        this.files = files;
        this.copiedBytes = copiedBytes;
        this.totalBytes = totalBytes;
        this.etaText = etaText;
    }

    @Override
    public void run() {
        // The product is taken in long before the int cast. For example, 1,500,000 copied of
        // 2,100,000 gives 150,000,000 / 2,100,000 = 71. A total of zero shows 100.
        activity.progressBar.setProgress(totalBytes > 0 ? (int) (copiedBytes * 100 / totalBytes) : 100);
        // Bytes are divided by 1,048,576 and printed to one decimal, so 2,100,000 bytes shows as
        // 2.0.
        activity.progressText.setText("백업 " + done + " / " + files.size() + "개 · "
                + String.format(Locale.KOREA, "%.1f / %.1f MB", copiedBytes / 1048576.0d, totalBytes / 1048576.0d)
                + "\n" + etaText);
    }
}
