/*
 * Background Runnable that asks the PC to start a selection. It fetches the control state, refuses
 * when destination_ready is not true, posts owner and openPc to /selection with the token, records
 * selectionOwner, and posts StatusPresenter action 1 to the UI thread.
 */
package app.pairing.ui;

import com.belbetix.pairing.MainActivity;

import org.json.JSONObject;

public final class SelectionRequestTask implements Runnable {
    public final MainActivity activity;
    public final String owner;

    public final boolean openPc;

    public SelectionRequestTask(MainActivity activity, String owner, boolean openPc) {
        this.activity = activity;
        this.owner = owner;
        this.openPc = openPc;
    }

    @Override
    public final void run() {
        try {
            final MainActivity activity = this.activity;
            JSONObject control = activity.fetchControl();
            if (!control.optBoolean("destination_ready", false)) {
                // This message text is matched in the catch below to tell a missing destination
                // apart from every other failure.
                throw new IllegalStateException("destination_required");
            }
            final String owner = this.owner;
            activity.postJson(activity.host, activity.port, "/selection", new JSONObject().put("owner", owner).put("open_pc", openPc), activity.token);
            activity.selectionOwner = owner;
            final String status = owner;
            activity.runOnUiThread(new StatusPresenter(activity, status, 1));
        } catch (Exception e) {
            final String value = "destination_required";
            // Every failure first posts ActivityActionTask 15. Action 9 follows only when the
            // message contains destination_required, including a server error whose message
            // carries that text. All other errors show a status asking the user to end the other
            // selection and retry.
            activity.runOnUiThread(new ActivityActionTask(activity, 15));
            String message = e.getMessage();
            if (message != null && message.contains(value)) {
                activity.runOnUiThread(new ActivityActionTask(activity, 9));
            } else {
                activity.showStatus("다른 화면에서 사진을 선택 중이거나 연결을 확인할 수 없습니다. 선택을 종료한 뒤 다시 눌러 주세요.");
            }
        }
    }
}
