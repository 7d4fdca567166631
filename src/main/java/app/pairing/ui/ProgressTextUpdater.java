/*
 * Rewrites activity.progressText in one of two formats. Byte counts become megabytes by dividing
 * by 1048576, formatted with one decimal in the Korean locale.
 */
package app.pairing.ui;

import android.widget.TextView;

import com.belbetix.pairing.MainActivity;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Action 0 shows the selection count and total size, with data as an ArrayList. Other actions show
 * per-file progress, with data as a FileEntry.
 */
public final class ProgressTextUpdater implements Runnable {
    public final int action;
    public final MainActivity activity;
    public final Object data;
    public final long byteCount;

    public ProgressTextUpdater(MainActivity activity, Object data, long byteCount, int action) {
        this.action = action;
        this.activity = activity;
        this.data = data;
        this.byteCount = byteCount;
    }

    @Override
    public final void run() {
        switch (action) {
            default:
                TextView textView = activity.progressText;
                final FileEntry entry = (FileEntry) this.data;
                StringBuilder text = new StringBuilder("전송 중 · ").append(entry.path).append("\n");
                // Example: byteCount 5242880 and entry.size 10485760 give "5.0 / 10.0 MB" under
                // the file's path.
                String format = String.format(Locale.KOREA, "%.1f / %.1f MB", byteCount / 1048576.0d, entry.size / 1048576.0d);
                textView.setText(text.append(format).toString());
                break;
            case 0:
                // Example: 3 entries totalling 1572864 bytes show a count of 3 and "1.5 MB", plus
                // a second line saying the remaining time is still being calculated.
                activity.progressText.setText("선택: " + ((ArrayList) this.data).size() + "개 · " + String.format(Locale.KOREA, "%.1f", byteCount / 1048576.0d) + " MB\n남은 시간 계산 중");
                break;
        }
    }
}
