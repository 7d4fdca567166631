/*
 * Background polling loop that fetches the PC's control JSON every two seconds and turns new
 * commands into changes on the activity. Commands are applied through flags on the activity
 * (paused, cancelled, keepRunning, generation). UI work is posted through runOnUiThread. The loop
 * ends when keepRunning is cleared, when the activity's generation moves past the value captured
 * at construction, on interrupt, or after three failures in a row.
 */
package app.pairing.ui;

import com.belbetix.pairing.MainActivity;

import java.util.HashSet;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONObject;

import app.pairing.transfer.ScanResultTask;

public final class CommandPollRunnable implements Runnable {

	public final MainActivity activity;
	public final int generation;

	public CommandPollRunnable(MainActivity activity, int generation) {
		this.activity = activity;
		this.generation = generation;
	}

	@Override
	public void run() {
		MainActivity activity = this.activity;
		int generation = this.generation;
		// Holds the id of the last command acted on, so a command the server keeps returning on
		// later polls runs only once.
		String lastCommandId = "";
		// Counts consecutive failed polls; three of them drop the connection.
		int failures = 0;
		
		// A newer poller raises activity.generation, which makes this older loop exit at its next
		// check, so only one poller acts at a time.
		while (activity.keepRunning && activity.generation == generation) {
			boolean fetched = false;
			try {
				JSONObject json = activity.fetchControl();
				// The first successful fetch after a disconnect marks the link as connected again.
				if (!activity.connected) {
					activity.setConnected(true);
				}
				fetched = true;
				
				activity.refreshStatus();
				JSONObject selection = json.optJSONObject("selection");
				// A missing selection object is stored as an empty owner, never null.
				activity.selectionOwner = selection == null ? "" : selection.optString("owner", "");
				activity.runOnUiThread(new ActivityActionTask(activity, 0));
				String commandId = json.optString("id", "");
				
				// The id is recorded before the action runs, so an action that throws is not
				// retried on the next poll.
				if (!commandId.isEmpty() && !commandId.equals(lastCommandId)) {
					lastCommandId = commandId;
					String action = json.optString("action", "none");
					if ("disconnect".equals(action)) {
						// During a transfer the disconnect is deferred: the flags stop the work,
						// and bumping generation ends this loop. The status text says the current
						// file is finished first.
						if (activity.running) {
							activity.transferAborted = true;
							activity.cancelled = true;
							activity.keepRunning = false;
							activity.generation++;
							activity.setConnected(false);
							activity.showStatus("PC 연결끊기 요청: 현재 파일을 마친 뒤 중단합니다.");
						} else {
							activity.disconnect();
							// The server's reason field only chooses the status text: idle_timeout
							// gives the inactivity message, and anything else gives the PC-side
							// disconnect message.
							boolean timeout = "idle_timeout".equals(json.optString("reason"));
							activity.showStatus(timeout ? "3분 동안 사용하지 않아 연결이 해제되었습니다." : "PC에서 연결을 끊었습니다. 새 QR로 다시 연결하세요.");
						}
					} else if ("pause".equals(action)) {
						activity.paused = true;
					} else if ("resume".equals(action)) {
						activity.paused = false;
					} else if ("cancel".equals(action)) {
						// True only the first time pcCancelled is set.
						boolean firstCancel = !activity.pcCancelled;
						// Cancel also clears paused, so a paused transfer can wake up and see the
						// cancellation.
						activity.pcCancelled = true;
						activity.paused = false;
						activity.cancelled = true;
						activity.runOnUiThread(new ConnectionStateUpdater(activity, firstCancel, 1));
					} else if ("stop".equals(action)) {
						activity.paused = false;
						activity.cancelled = true;
						// The stop acknowledgement is best effort; if the post fails, the local
						// stop still happens.
						try {
							activity.postJson(activity.host, activity.port, "/file/stop", new JSONObject(), activity.token);
						} catch (Exception ignored) {}
						activity.runOnUiThread(new ActivityActionTask(activity, 18));
					} else if ("count".equals(action)) {
						activity.runOnUiThread(new ActivityActionTask(activity, 19));
					} else if ("catalog".equals(action)) {
						if (activity.hasMediaPermission()) {
							activity.connectIfReady();
						} else {
							activity.runOnUiThread(new ActivityActionTask(activity, 20));
						}
					} else if ("thumbnails".equals(action)) {
						JSONArray paths = json.optJSONArray("paths");
						// Thumbnail requests keep the order given and drop duplicates, and at most
						// the first 100 paths are used.
						LinkedHashSet set = new LinkedHashSet();
						if (paths != null) {
							for (int i = 0; i < Math.min(paths.length(), 100); ++i) {
								set.add(paths.optString(i));
							}
						}
						// Thumbnail work runs on a new thread so it does not block this loop,
						// while the start request below is posted to the UI thread.
						new Thread(new ScanResultTask(activity, set, 1)).start();
					} else if ("phone_select".equals(action)) {
						activity.runOnUiThread(new ActivityActionTask(activity, 21));
					} else if ("start".equals(action)) {
						JSONArray paths = json.optJSONArray("paths");
						HashSet set = new HashSet();
						if (paths != null) {
							for (int i = 0; i < paths.length(); ++i) {
								set.add(paths.optString(i));
							}
						}
						activity.runOnUiThread(new ScanResultTask(activity, set, 6));
					}
				}
				// Reached only when the whole iteration succeeded.
				failures = 0;
			} catch (Exception ignored) {
				// an error after a successful fetch restarts the failure count
				if (fetched) failures = 0;
				// Example: three fetch errors in a row reach 3 and end the loop. If an error
				// happens after a good fetch, the count is reset and then becomes 1, so only
				// failures of the fetch itself add up.
				if (++failures >= 3) {
					activity.keepRunning = false;
					activity.cancelled = true;
					// Clearing host, token and fingerprint forces a new QR pairing before any
					// further request.
					activity.host = null;
					activity.token = null;
					activity.fingerprint = null;
					activity.setConnected(false);
					activity.showStatus("PC 연결이 끊겼습니다. PC에서 새 QR을 열어 다시 연결하세요.");
					break;
				}
			}
			
			try {
				// Interrupting the thread during the wait ends the loop instead of polling again.
				Thread.sleep(2000L);
			} catch (InterruptedException ignored) {
				break;
			}
		}
	}

}
