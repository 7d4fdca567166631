package app.pairing.ui;

import android.widget.Button;

import com.belbetix.pairing.MainActivity;

/**
 * Runs on the UI thread after a failed FileCopyTask: re-enables the button and shows the failure,
 * mode 0 for the download address, any other mode for the file to share.
 */
public final class ErrorReportRunnable implements Runnable {
    public final MainActivity activity;
    public final Button button;
    public final Exception exception;
    public final int mode;

    public ErrorReportRunnable(MainActivity activity, Button button, Exception exception, int mode) {
        this.activity = activity;
        this.button = button;
        this.exception = exception;
        this.mode = mode;
    }

    @Override
    public void run() {
        button.setEnabled(true);
        activity.showStatus(mode == 0
                ? "주소 준비 실패: " + exception.getMessage()
                : "파일 공유 실패: " + exception.getClass().getSimpleName());
    }
}
