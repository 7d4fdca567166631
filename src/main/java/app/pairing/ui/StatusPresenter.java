/*
 * Updates the UI from a message, choosing what to do by mode; it touches views, so it must run on
 * the UI thread. Mode 0 puts the message in the status line, then pops a dialog for problem
 * messages or shows a long toast for the rest. Any other mode treats the message as a choice of
 * photo source. It starts a local folder load when the message is "phone" and otherwise asks the
 * user to pick photos on the PC.
 */
package app.pairing.ui;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.belbetix.pairing.MainActivity;

public final class StatusPresenter implements Runnable {
    public final int          mode;
    public final MainActivity activity;
    public final String       message;
    public StatusPresenter(MainActivity activity, String message, int mode) {
        this.mode     = mode;
        this.activity = activity;
        this.message  = message;
    }

    @Override
    public final void run() {
        final String message = this.message;
        MainActivity activity = this.activity;
        switch (mode) {
            case 0 -> {
                activity.statusText.setText(message);
                // Messages about failures, errors, a step that must come first, an empty selection
                // or no PC connection need attention, so they get a dialog instead of a toast.
                if (message.contains("실패") || message.contains("오류") || message.startsWith("먼저") || message.contains("하나 이상 선택") || message.equals("PC와 연결해 주세요.")) {
                    // Only one dialog is kept in activity.dialog, so a dialog that is showing is
                    // closed before it is replaced.
                    if (activity.dialog != null && activity.dialog.isShowing()) activity.dialog.dismiss();
                    LinearLayout box = new LinearLayout(activity);
                    box.setOrientation(LinearLayout.VERTICAL);
                    box.setPadding(activity.dp(24), activity.dp(18), activity.dp(24), activity.dp(16));
                    TextView title = new TextView(activity);
                    title.setText("확인이 필요해요");
                    title.setTextSize(24);
                    title.setTextColor(0xFF26342D);
                    box.addView(title);
                    TextView content = new TextView(activity);
                    content.setTextSize(18);
                    content.setTextColor(0xFF35423E);
                    content.setPadding(0, activity.dp(16), 0, activity.dp(14));
                    // A message over 220 characters is replaced by a short summary. The full text
                    // goes into a hidden view that is handed to the button's listener.
                    content.setText(message.length() > 220 ? "작업을 완료하지 못했습니다. 오류 상세 내용을 확인해 주세요." : message);
                    box.addView(content);
                    if (message.length() > 220) {
                        TextView details = new TextView(activity);
                        details.setText(message);
                        details.setTextSize(16);
                        details.setVisibility(View.GONE);
                        Button more = new Button(activity);
                        more.setText("오류 상세 보기");
                        more.setTextSize(18);
                        more.setOnClickListener(new DialogClickListener(details, 0));
                        box.addView(more);
                        box.addView(details);
                    }
                    // The ScrollView wrapper keeps long details reachable on small screens.
                    ScrollView scroll = new ScrollView(activity);
                    scroll.addView(box);
                    activity.dialog = new StyledDialogBuilder(activity, activity).setView(scroll).setPositiveButton("확인", null).create();
                    activity.dialog.show();
                } else Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
            default -> {
                if (message.equals("phone")) {
                    if (activity.hasMediaPermission()) activity.loadFolders();
                    else {
                        // Without media permission the folder load is deferred: the pending flag
                        // is set and permissions are requested instead.
                        activity.pendingFolderLoad = true;
                        activity.requestMediaPermissions();
                    }
                } else activity.showStatus("PC에서 사진을 선택해 주세요.");
            }
        }
    }
}
