/*
 * Carries out one step of the pairing workflow, picked by mode. Mode 0 runs a whole backup on a
 * worker thread: it waits until the PC has a destination, picks the files and announces a plan. It
 * then uploads each file with limited retries, finishes, stops or reports an error, and resets the
 * activity's transfer state in a finally block. Mode 1 and the default mode take an account status
 * reply or failure from AccountCheckTask, acting only if the activity is still on the same host
 * and token. All modes read or write shared fields on MainActivity, such as cancelled, running and
 * accountLinked.
 */
package app.pairing.ui;

import android.content.Context;
import android.os.Build;

import com.belbetix.pairing.MainActivity;

import java.io.Serializable;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashSet;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

public final class BackupTask implements Runnable {
    public final int          mode;
    public final MainActivity activity;
    /**
     * The meaning depends on mode. In mode 0, first, second and extra are the selected files, the
     * folder set and the excluded names. In the other modes they are the host, the token and the
     * reply JSON or exception.
     */
    public final Serializable first;
    public final Serializable second;
    public final Object       extra;
    public BackupTask(MainActivity activity, Serializable first, Serializable second, Object extra, int mode) {
        this.mode     = mode;
        this.activity = activity;
        this.first    = first;
        this.second   = second;
        this.extra    = extra;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0 -> {
                MainActivity activity = this.activity;
                ArrayList<FileEntry> files = (ArrayList<FileEntry>) this.first;
                HashSet<String> folders = (HashSet<String>) this.second;
                HashSet<String> excluded = (HashSet<String>) this.extra;
                // phase and current name the step and path in progress. They are updated as the
                // backup advances, so the error report and the failure message can say where it
                // stopped.
                String phase = "연결 확인", current = "준비 중";
                try {
                    boolean waitNotified = false;
                    // Polls the PC's control state every 1.5 seconds until it reports a
                    // destination; a missing destination_ready key counts as ready. The hint is
                    // shown only on the first pass.
                    while (!activity.cancelled && !activity.fetchControl().optBoolean("destination_ready", true)) {
                        if (!waitNotified) {
                            waitNotified = true;
                            activity.showStatus("PC에서 백업 폴더를 지정해 주세요. 선택한 사진은 그대로 유지됩니다.");
                        }
                        Thread.sleep(1500);
                    }
                    if (activity.cancelled) {
                        activity.showStatus("전송을 취소했습니다. 선택한 사진은 유지됩니다.");
                        return;
                    }
                    // An empty list means query every file in folders (all folders when null). A
                    // non-empty list is used as is, so removeIf below also shrinks the caller's list.
                    ArrayList<FileEntry> filtered = files.isEmpty() ? activity.queryMedia(folders) : files;
                    if (excluded != null) filtered.removeIf(new ExcludedNamePredicate(excluded));
                    long totalBytes = 0;
                    for (FileEntry file : filtered) totalBytes += file.size;
                    // Rounds up to whole seconds at an assumed 5 MiB/s. For example, 12 MiB in
                    // total gives (12582912 + 5242879) / 5242880 = 3, and an empty selection gives
                    // 0.
                    final long etaSeconds = (totalBytes + 5L * 1024 * 1024 - 1) / (5L * 1024 * 1024);
                    activity.showStatus("백업 " + filtered.size() + "개 · 약 " + etaSeconds + "초 예상 (5 MB/s 가정)");
                    phase = "전송 계획";
                    // The plan tells the PC how many files and bytes to expect before any upload.
                    // Its reply is unused, but a failure here aborts the run with phase set to the
                    // plan step.
                    activity.postJson(activity.host, activity.port, "/file/plan", new JSONObject()
                            .put("expected", filtered.size()).put("total_bytes", totalBytes)
                            .put("installed_at", activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).firstInstallTime / 1000)
                            .put("name", Build.MODEL), activity.token);
                    activity.runOnUiThread(new ProgressTextUpdater(activity, filtered, totalBytes, 0));
                    int backedUp = 0;
                    long copiedBytes = 0;
                    long speedStartedAt  = System.currentTimeMillis();
                    for (FileEntry file : filtered) {
                        if (activity.cancelled) break;
                        current = file.path;
                        phase = "파일 전송";
                        // 한 파일의 임시 네트워크 끊김이 전체 작업을 멈추지 않도록 제한적으로 이어 보낸다.
                        int retry = 0;
                        // Allows up to two retries, so three attempts in all, waiting 1.5 s and
                        // then 3 s. Only socket timeouts, refused connections and other socket
                        // errors are retried, and SSL errors are not. Anything else, a third
                        // failure or a cancel is rethrown to the outer handler, which ends the
                        // whole backup.
                        while (true) try {
                            activity.uploadFile(file);
                            break;
                        } catch (PairingException skipped) {
                            // 이 예외는 실패로 보지 않고 해당 파일을 완료한 것으로 처리한다.
                            break;
                        } catch (Exception networkError) {
                            boolean transient_ = (networkError instanceof SocketTimeoutException || networkError instanceof ConnectException || networkError instanceof SocketException)
                                    && !(networkError instanceof SSLException);
                            if (!transient_ || retry >= 2 || activity.cancelled) throw networkError;
                            retry++;
                            activity.showStatus("연결이 잠시 끊겼습니다. 현재 파일 다시 연결 " + retry + "/2");
                            Thread.sleep(1500L * retry);
                        }
                        if (activity.cancelled) break;
                        backedUp++;
                        copiedBytes += file.size;
                        long elapsedMs = System.currentTimeMillis() - speedStartedAt;
                        // The estimate scales elapsed time by the bytes still left. For example,
                        // 25 MB of 100 MB copied after 10 s gives 75 * 10000 / 25 = 30000 ms,
                        // shown as 30 s. Before 3 s have passed, or with no bytes copied, a
                        // calculating message is shown instead.
                        final String etaText = elapsedMs < 3000 || copiedBytes <= 0
                                ? "남은 시간 계산 중"
                                : "남은 시간 약 " + Math.max(0, (totalBytes - copiedBytes) * elapsedMs / copiedBytes) / 1000 + "초";
                        activity.runOnUiThread(new TransferProgressTask(activity, backedUp, filtered, copiedBytes, totalBytes, etaText));
                    }
                    if (activity.cancelled) {
                        // When the transfer was already aborted, no stop request is sent.
                        if (!activity.transferAborted) activity.postJson(activity.host, activity.port, "/file/stop", new JSONObject(), activity.token);
                        activity.showStatus(activity.pcCancelled ? "컴퓨터에서 백업을 취소했습니다." : "백업 취소: " + backedUp + "개 완료. 완료 파일은 보존됩니다.");
                    } else if (filtered.isEmpty()) activity.showStatus("백업할 사진·동영상이 없습니다.");
                    else {
                        current = "백업 묶음";
                        phase = "최종 저장 및 검증";
                        // The finish request sends the expected count. A reply without the files
                        // or snapshot keys throws and is reported as a failure of this final step.
                        JSONObject result = activity.postJson(activity.host, activity.port, "/file/finish", new JSONObject().put("expected", filtered.size()), activity.token);
                        activity.showStatus("백업 완료: " + result.getInt("files") + "개. 날짜: " + result.getString("snapshot"));
                        activity.runOnUiThread(new ActivityActionTask(activity, 13));
                    }
                } catch (Exception e) {
                    // A cancel that surfaces as an exception is still shown as a cancel, not a
                    // failure. The stop request here is best effort, so its own failure cannot
                    // replace the message.
                    if (activity.cancelled) {
                        try {
                            if (!activity.transferAborted) activity.postJson(activity.host, activity.port, "/file/stop", new JSONObject(), activity.token);
                        } catch (Exception ignored) {
                        }
                        activity.showStatus(activity.pcCancelled ? "컴퓨터에서 백업을 취소했습니다." : "백업을 취소했습니다. 완료 파일은 보존됩니다.");
                    } else if (activity.pcCancelled) {
                        activity.showStatus("컴퓨터에서 백업을 취소했습니다.");
                    } else {
                        // Reporting the error to the PC is best effort; if that request fails, the
                        // local status still shows the step, the path and the exception type.
                        final String reason = e.getMessage() == null ? "" : e.getMessage();
                        try {
                            activity.postJson(activity.host, activity.port, "/file/error", new JSONObject()
                                    .put("operation", phase).put("path", current)
                                    .put("reason", e.getClass().getSimpleName() + " " + reason), activity.token);
                        } catch (Exception ignored) {
                        }
                        activity.showStatus("백업 실패 · " + phase + " · " + current + " · " +
                                e.getClass().getSimpleName() + " " + reason + " (완료 파일 유지)");
                    }
                } finally {
                    // Runs on every exit, including the early return after a cancel while waiting
                    // for the destination. transferAborted is cleared before disconnecting, so the
                    // next backup does not start with it set.
                    activity.running = false;
                    if (activity.pcCancelled || activity.userCancelled) activity.runOnUiThread(new ActivityActionTask(activity, 11));
                    activity.resetTransfer();
                    activity.runOnUiThread(new ActivityActionTask(activity, 12));
                    if (activity.transferAborted) {
                        activity.transferAborted = false;
                        activity.disconnect();
                    }
                }
            }
            case 1 -> {
                MainActivity activity = this.activity;
                // A reply for a host or token other than the current ones belongs to an earlier
                // connection and is dropped.
                if (((String) this.first).equals(activity.host) && ((String) this.second).equals(activity.token)) activity.applyAccountState((JSONObject) this.extra);
            }
            default -> {
                MainActivity activity = this.activity;
                if (((String) this.first).equals(activity.host) && ((String) this.second).equals(activity.token)) {
                    activity.canBackup = false;
                    activity.updateButtons();
                    Exception error = (Exception) this.extra;
                    String message = error.getMessage() == null ? "" : error.getMessage();
                    // These messages mean the PC no longer accepts the account link. The stored
                    // link, phase, trial and paid dates are wiped from memory and from
                    // preferences, and the account state is reapplied as empty. Other errors keep
                    // the stored state and only show the failure text.
                    if (message.contains("계정 연결이 필요") || message.contains("앱 연결을 다시 확인") || message.contains("같은 계정으로 연결")) {
                        activity.accountLinked = false;
                        activity.accountPhase = "";
                        activity.trialEnd = 0;
                        activity.paidUntil = 0;
                        activity.getSharedPreferences("ui_preferences", Context.MODE_PRIVATE).edit()
                                .putBoolean("account_linked", false).remove("account_phase")
                                .remove("account_trial_end").remove("account_paid_end").apply();
                        activity.applyAccountState(null);
                    } else {
                        activity.updateAccountButton();
                        activity.accountStatus.setText((activity.accountLinked ? "계정 연결 정보 있음 · 이용 상태 확인 실패: " : "계정 상태 확인 실패: ") + message);
                    }
                }
            }
        }
    }
}
