/*
 * Handles clicks on the main screen's buttons, choosing what to do from an action number fixed
 * when the listener is built. Each branch reads or changes state on the shared MainActivity:
 * backup flags, the pairing inputs, account status and the transfer server. Long or network work
 * is passed to new threads (ConnectionCloseTask, ActivityActionTask, PairingTask) so the click
 * returns at once. The scan branch builds the scan intent itself and starts it for a result, which
 * comes back to the activity.
 */
package app.pairing.ui;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.pairing.scan.QrScanBuilder;
import app.pairing.transfer.ConnectionCloseTask;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.belbetix.pairing.MainActivity;
import com.belbetix.pairing.PcTransferService;
import com.belbetix.pairing.PortraitCaptureActivity;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public final class MainClickListener implements View.OnClickListener {

    /**
     * Picks the branch in onClick. It is set once per instance, so each button gets its own
     * listener with its own number, and any number outside 0 to 17 runs the default branch.
     */
    public final int action;
    /**
     * The activity whose public fields the branches read and set; every change is made directly on
     * it.
     */
    public final MainActivity activity;

    public MainClickListener(MainActivity activity, int id) {
        this.action = id;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                // Only clears the paused flag and sets the status text; unlike action 13, it does
                // not change the pause button's label.
                activity.paused = false;
                activity.statusText.setText("백업을 재개합니다.");
                break;
            case 1:
                // Cancel acts only while a backup is running; otherwise the click is ignored.
                if (activity.running) {
                    activity.userCancelled = true;
                    activity.cancelPending = true;
                    activity.cancelled = true;
                    activity.paused = false;
                    // Both buttons are disabled together so the user cannot pause or cancel again
                    // while the cancel is under way.
                    activity.cancelTransferButton.setEnabled(false);
                    activity.pauseButton.setEnabled(false);
                    activity.statusText.setText("백업을 취소합니다. 완료 파일은 보존됩니다.");
                    // The connection is read once into a local, so the null check and the close
                    // use the same object even if the field changes meanwhile. Closing runs on its
                    // own thread to keep it off the UI thread.
                    HttpsURLConnection httpsURLConnection = activity.activeConnection;
                    if (httpsURLConnection != null) {
                        new Thread(new ConnectionCloseTask(httpsURLConnection, 2)).start();
                    }
                    // Work with action code 10 also runs off the UI thread, started after the
                    // close thread.
                    new Thread(new ActivityActionTask(activity, 10)).start();
                    break;
                }
                break;
            case 2:
                activity.disconnect();
                break;
            case 3:
                // Nothing happens unless pairing is ready, and a backup already running is
                // reported rather than started again.
                if (activity.ensurePairingReady()) {
                    if (activity.running) {
                        activity.statusText.setText("백업이 이미 진행 중입니다.");
                        return;
                    }

                    // With no selected files, the folder list shown and no folder checked, there is
                    // nothing to back up, so the start stops here.
                    if (activity.selectedFiles.isEmpty() && activity.folderListShown && activity.checkedFolders.isEmpty()) {
                        activity.showStatus("백업할 폴더를 하나 이상 선택하세요.");
                        return;
                    }

                    HashSet<String> includedFolders = null;
                    // Included folders stay null unless this all-folders case applies. In that
                    // case they are a copy of the checked folders, so later changes to checkedFolders
                    // do not alter this run.
                    if (activity.selectedFiles.isEmpty() && activity.folderListShown) { // 폴더 모두 선택
                        includedFolders = new HashSet<>(activity.checkedFolders);
                    }
                    // Excluded folders are reset on every start, so exclusions from an earlier run
                    // do not carry over.
                    activity.includedFolders = includedFolders;
                    activity.excludedFolders = null; // 기본적으로 제외 없음

                    // For example, two selected files start the backup with no permission check.
                    // With none selected and no permission, pendingBackup is set before the
                    // permission request is made.
                    if (!activity.selectedFiles.isEmpty()) {
                        // selection-only mode: start the selected upload flow.
                        activity.startBackup();
                    } else if (activity.hasMediaPermission()) {
                        // permission already granted: start backup now.
                        activity.startBackup();
                    } else {
                        activity.pendingBackup = true;
                        activity.requestMediaPermissions();
                    }
                }
                break;
            case 4:
                String host = activity.hostInput.getText().toString().trim();
                String code = activity.codeInput.getText().toString().trim();
                if (activity.fingerprint != null && host.matches("[0-9.]+") && code.matches("[0-9]{6}")) {
                    activity.showStatus("QR 인식 완료. PC " + host + "에 연결 중...");
                    // Pairing runs on a new thread with mode 0, given the trimmed host and code.
                    new Thread(new PairingTask(activity, host, code, 0)).start();
                    break;
                } else {
                    activity.statusText.setText("PC 화면의 QR을 먼저 스캔하세요.");
                }
                break;
            case 5:
                // Needs both host and token from an earlier pairing. Without media permission the
                // click only asks for it and does not connect.
                if (activity.host == null || activity.token == null) {
                    activity.statusText.setText("먼저 PC에 연결하세요.");
                } else if (!activity.hasMediaPermission()) {
                    activity.requestMediaPermissions();
                } else {
                    activity.connectIfReady();
                }
                break;
            case 6:
                // A fixed-text notice dialog whose only button dismisses it.
                new StyledDialogBuilder(activity, activity).setTitle("저작권 및 재배포 안내").setMessage("© 2026 내 백업. 모든 권리 보유.\n\n내 백업의 프로그램, 자체 제작 화면·이미지 및 문구를 권리자의 사전 서면 허락 없이 복제·변조·재배포하거나 다른 제품으로 배포·판매하는 행위를 금지합니다.\n\n공식 홈페이지 링크 공유와 본인 사용을 위한 설치·백업은 가능합니다. 사용자 자신의 사진·파일에 대한 권리는 사용자에게 있습니다. 오픈소스 및 제3자 구성요소는 각각의 라이선스가 적용되며, 해당 라이선스가 허용하는 권리를 제한하지 않습니다. 법령에서 허용하는 이용은 제외합니다.\n\n배포·이용 문의: contact@app-support.example\n공식 홈페이지: https://homepage.example/").setPositiveButton("확인", null).show();
                break;
            case 7:
                // The expired-account prompt is built by hand: a vertical padded layout with a 110
                // dp banner image, the message text and one styled button.
                if (activity.accountLinked && "expired".equals(activity.accountState())) {
                    LinearLayout linearLayout = new LinearLayout(activity);
                    linearLayout.setOrientation(LinearLayout.VERTICAL);
                    linearLayout.setPadding(activity.dp(24), activity.dp(16), activity.dp(24), activity.dp(20));
                    linearLayout.setBackgroundColor(0xfffffaf6);
                    ImageView imageView = new ImageView(activity);
                    imageView.setImageResource(DrawableIds.brand_cloud);
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    linearLayout.addView(imageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(110)));
                    TextView textView = new TextView(activity);
                    textView.setTextSize(18);
                    textView.setTextColor(0xff352825);
                    textView.setText("7일 무료 이용이 끝났어요.\n\n소중한 추억을 계속 보관하기 위해 한 달 커피 한 잔 값인 월 3,000원으로 구독하시겠어요?\n\n구독은 직접 선택하며, 신청하지 않으면 결제되지 않습니다. 기존 백업은 계속 열람·복구할 수 있어요.\n\n현재 결제 서비스는 준비 중이에요. PC의 내 백업 홈페이지에서 안내를 확인해 주세요.");
                    linearLayout.addView(textView);
                    Button button = new Button(activity);
                    button.setText("확인했어요");
                    activity.styleButton(button, 0xfff07824, Color.WHITE);
                    linearLayout.addView(button);
                    // The dialog is created before the button's listener is set, because the
                    // listener needs the dialog instance. It is shown only after this wiring.
                    Dialog dialog = new StyledDialogBuilder(activity, activity).setView(linearLayout).create();
                    button.setOnClickListener(new DialogClickListener(dialog, 1));
                    dialog.show();
                    // Turns off click sounds across the shown dialog's whole view tree.
                    MainActivity.disableSounds(dialog.getWindow().getDecorView());
                } else {
                    boolean linked = activity.accountLinked;
                    if (linked) {
                        if (linked) {
                            new StyledDialogBuilder(activity, activity).setTitle("출시 기념 무료 이용").setMessage("출시 기념으로 무료 제공 중입니다. 향후 기존 이용자를 포함한 전체 이용자에게 월·연 구독이 적용될 수 있습니다. 전환 일정과 요금은 사전에 안내하며, 직접 구독을 신청하기 전에는 요금이 청구되지 않습니다.").setPositiveButton("확인", null).show();
                        } else {
                            boolean subscribed = "subscribed".equals(activity.accountState());
                            long endTime = subscribed ? activity.paidUntil : activity.getTrialEnd();
                            String endDate = endTime > 0 ? new SimpleDateFormat("yyyy년 M월 d일 HH:mm", Locale.KOREA).format(new Date(endTime * 1000L)) : "PC 연결 후 확인할 수 있어요";
                            String message = subscribed ? "구독 이용 종료일: " + endDate : "무료 이용 종료일: " + endDate + "\n\n7일 동안 편하게 이용하세요. 구독은 나중에 직접 선택하며, 자동 결제되지 않습니다.";
                            if (!activity.phoneAccountLinked) {
                                message = message + "\n\nPC에서 인증한 계정으로 자동 연결을 확인하고 있습니다.";
                            }
                            new StyledDialogBuilder(activity, activity).setTitle(subscribed ? "구독사용기간" : "무료 사용기간").setMessage(message).setPositiveButton("확인", null).show();
                        }
                    } else {
                        // With no linked account, the status is refreshed and the user is told to
                        // enter the connection code on the PC and connect by QR.
                        activity.refreshStatus();
                        activity.showStatus("PC에서 홈페이지 연결 코드를 입력한 뒤 QR로 연결하세요. 휴대폰은 자동으로 인증됩니다.");
                    }
                }
                break;
            case 8:
                // Builds the scan request: QR codes only, a prompt message and no beep.
                QrScanBuilder qrScanBuilder = new QrScanBuilder(activity);
                qrScanBuilder.captureActivity = PortraitCaptureActivity.class;
                qrScanBuilder.formats = Arrays.asList("QR_CODE");
                qrScanBuilder.hints.put("PROMPT_MESSAGE", "PC 화면의 연결 QR을 스캔하세요");
                qrScanBuilder.hints.put("BEEP_ENABLED", Boolean.FALSE);
                // Falls back to the library's default capture screen when no custom one is set.
                if (qrScanBuilder.captureActivity == null) {
                    qrScanBuilder.captureActivity = CaptureActivity.class;
                }
                Intent intent = new Intent(qrScanBuilder.activity, qrScanBuilder.captureActivity);
                intent.setAction("com.google.zxing.client.android.SCAN");
                if (qrScanBuilder.formats != null) {
                    // Formats are joined with commas, so [QR_CODE] gives QR_CODE and [QR_CODE,
                    // EAN_13] would give QR_CODE,EAN_13.
                    StringBuilder sb = new StringBuilder();
                    for (String format : qrScanBuilder.formats) {
                        if (sb.length() > 0) {
                            sb.append(',');
                        }
                        sb.append(format);
                    }
                    intent.putExtra("SCAN_FORMATS", sb.toString());
                }
                // CLEAR_TOP brings an existing scan screen in the task to the front instead of
                // stacking another. The second flag clears it when the task is reset.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                // Each hint is copied under its own key with the matching typed putExtra, and any
                // other type is sent as its toString text. Here BEEP_ENABLED goes in as a boolean
                // and PROMPT_MESSAGE, a String, goes through the fallback.
                for (Map.Entry entry : qrScanBuilder.hints.entrySet()) {
                    String key = (String) entry.getKey();
                    Object value = entry.getValue();
                    if (value instanceof Integer) {
                        intent.putExtra(key, (Integer) value);
                    } else if (value instanceof Long) {
                        intent.putExtra(key, (Long) value);
                    } else if (value instanceof Boolean) {
                        intent.putExtra(key, (Boolean) value);
                    } else if (value instanceof Double) {
                        intent.putExtra(key, (Double) value);
                    } else if (value instanceof Float) {
                        intent.putExtra(key, (Float) value);
                    } else if (value instanceof Bundle) {
                        intent.putExtra(key, (Bundle) value);
                    } else if (value instanceof int[]) {
                        intent.putExtra(key, (int[]) value);
                    } else if (value instanceof long[]) {
                        intent.putExtra(key, (long[]) value);
                    } else if (value instanceof boolean[]) {
                        intent.putExtra(key, (boolean[]) value);
                    } else if (value instanceof double[]) {
                        intent.putExtra(key, (double[]) value);
                    } else if (value instanceof float[]) {
                        intent.putExtra(key, (float[]) value);
                    } else if (value instanceof String[]) {
                        intent.putExtra(key, (String[]) value);
                    } else {
                        intent.putExtra(key, value.toString());
                    }
                }
                // The scan result returns to the activity's onActivityResult under the builder's
                // request code.
                qrScanBuilder.activity.startActivityForResult(intent, qrScanBuilder.requestCode);
                break;
            case 9:
                if (activity.ensurePairingReady()) {
                    // Actions 9 and 11 differ only in the pick target and the flag passed, and
                    // both require pairing to be ready.
                    activity.requestPhonePick("pc", true);
                }
                break;
            case 10:
                activity.openAppSettings();
                break;
            case 11:
                if (activity.ensurePairingReady()) {
                    activity.requestPhonePick("phone", false);
                }
                break;
            case 12:
                // Clears the transfer state first, then reports that the photo selection was
                // cancelled.
                activity.resetTransfer();
                activity.showStatus("사진 선택을 취소했습니다.");
                break;
            case 13:
                // Toggles pause, and the label and status follow the new value. Going from false
                // to true shows the resume label and the pause-requested message; a second click
                // reverses both.
                activity.paused = !activity.paused;
                activity.pauseButton.setText(activity.paused ? "백업재개" : "일시정지");
                activity.statusText.setText(activity.paused ? "일시정지 요청 · 같은 버튼으로 재개할 수 있어요." : "백업을 재개합니다.");
                break;
            case 14:
                // Copies the download URL only while a server exists and is not closed; otherwise
                // the click does nothing.
                PcDownloadServer transferSession = PcTransferService.transferServer;
                if (transferSession != null && !transferSession.closed) {
                    ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("PC download", transferSession.getUrl()));
                    Toast.makeText(activity, "PC 브라우저 주소창에 입력해 주세요.", Toast.LENGTH_SHORT).show();
                }
                break;
            case 15:
                new StyledDialogBuilder(activity, activity).setTitle("저작권 및 재배포 안내").setMessage("© 2026 내 백업. 모든 권리 보유.\n\n내 백업의 프로그램, 자체 제작 화면·이미지 및 문구를 권리자의 사전 서면 허락 없이 복제·변조·재배포하거나 다른 제품으로 배포·판매하는 행위를 금지합니다.\n\n공식 홈페이지 링크 공유와 본인 사용을 위한 설치·백업은 가능합니다. 사용자 자신의 사진·파일에 대한 권리는 사용자에게 있습니다. 오픈소스 및 제3자 구성요소는 각각의 라이선스가 적용되며, 해당 라이선스가 허용하는 권리를 제한하지 않습니다. 법령에서 허용하는 이용은 제외합니다.\n\n배포·이용 문의: contact@app-support.example\n공식 홈페이지: https://homepage.example/").setPositiveButton("확인", null).show();
                break;
            case 16:
                // Runs the PC QR button's own listener, so this button behaves the same as that
                // one.
                activity.pcQrButton.callOnClick();
                break;
            case 17:
                // Shows the status text as it is at click time, in a dialog with an OK button.
                new StyledDialogBuilder(activity, activity).setTitle("연결 안내").setMessage(activity.statusText.getText()).setPositiveButton("확인", null).show();
                break;
            default:
                // Any other action number runs the install button's listener rather than being
                // ignored.
                activity.installButton.callOnClick();
                break;
        }
    }
}
