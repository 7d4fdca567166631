package app.pairing.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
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

/**
 * One listener type serves many buttons. Each instance carries a fixed action code and dispatches
 * on it at tap time, so the code passed in decides what a button does.
 */
public final class MainClickListener implements View.OnClickListener {

    public final int action;
    public final MainActivity activity;

    public MainClickListener(MainActivity activity, int id) {
        this.action = id;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        MainActivity main;
        // Codes 0 to 17 each have a branch. Any other code forwards the tap to the install button.
        switch (this.action) {
            case 0:
                MainActivity main2 = this.activity;
                main2.paused = false;
                main2.statusText.setText("백업을 재개합니다.");
                break;
            case 1:
                MainActivity main3 = this.activity;
                // Cancel acts only while a backup is running. A tap at any other time does
                // nothing.
                if (main3.running) {
                    main3.folderScanDone = true;
                    main3.cancelPending = true;
                    main3.cancelled = true;
                    main3.paused = false;
                    // Both buttons are disabled before the connection is closed, so a second tap
                    // cannot repeat the cancel while it is in progress.
                    main3.cancelTransferButton.setEnabled(false);
                    main3.pauseButton.setEnabled(false);
                    main3.statusText.setText("백업을 취소합니다. 완료 파일은 보존됩니다.");
                    // The field is read once into a local, so the null check and the close use the
                    // same object even if another thread replaces the field in between.
                    HttpsURLConnection httpsURLConnection = main3.activeConnection;
                    if (httpsURLConnection != null) {
                        // The close is handed to a new thread instead of running on the UI thread,
                        // because Android does not allow network work on the main thread.
                        new Thread(new ConnectionCloseTask(httpsURLConnection, 2)).start();
                    }
                    new Thread(new ActivityActionTask(main3, 10)).start();
                    break;
                }
                break;
            case 2:
                int flags = MainActivity.defaultFlags;
                this.activity.disconnect();
                break;
            case 3:
                int flags2 = MainActivity.defaultFlags;
                MainActivity main4 = this.activity;
                if (main4.ensurePairingReady()) {
                    // The running check comes first, so a second start tap only reports the backup
                    // already in progress.
                    if (main4.running) {
                        main4.statusText.setText("백업이 이미 진행 중입니다.");
                        return;
                    }

                    // With no selected files, the flag set and no seen paths, there is nothing to
                    // back up, so the start stops here.
                    if (main4.selectedFiles.isEmpty() && main4.unusedFlag && main4.seenPaths.isEmpty()) {
                        main4.showStatus("백업할 폴더를 하나 이상 선택하세요.");
                        return;
                    }

                    HashSet<String> includedFolders = null;
                    // Included folders stay null unless this all-folders case applies. In that
                    // case they are a copy of the seen paths, so later changes to seenPaths do not
                    // alter this run.
                    if (main4.selectedFiles.isEmpty() && main4.unusedFlag) { // 폴더 모두 선택
                        includedFolders = new HashSet<>(main4.seenPaths);
                    }
                    main4.includedFolders = includedFolders;
                    // Reset on every start so exclusions from an earlier run are not carried over.
                    main4.excludedFolders = null; // 기본적으로 제외 없음

                    if (!main4.selectedFiles.isEmpty()) {
                        // selection-only mode: start the selected upload flow.
                        main4.startBackup();
                    } else if (main4.hasMediaPermission()) {
                        // permission already granted: start backup now.
                        main4.startBackup();
                    } else {
                        // The pending flag is set before the request because the permission result
                        // arrives later and asynchronously.
                        main4.pendingBackup = true;
                        main4.requestMediaPermissions();
                    }
                }
                break;
            case 4:
                MainActivity main5 = this.activity;
                String trim = main5.hostInput.getText().toString().trim();
                String trim2 = main5.codeInput.getText().toString().trim();
                if (main5.fingerprint != null && trim.matches("[0-9.]+") && trim2.matches("[0-9]{6}")) {
                    main5.showStatus("QR 인식 완료. PC " + trim + "에 연결 중...");
                    // Pairing runs on its own thread so the network exchange does not block the
                    // UI.
                    new Thread(new PairingTask(main5, trim, trim2, 0)).start();
                    break;
                } else {
                    main5.statusText.setText("PC 화면의 QR을 먼저 스캔하세요.");
                }
                break;
            case 5:
                MainActivity main6 = this.activity;
                if (main6.host == null || main6.token == null) {
                    main6.statusText.setText("먼저 PC에 연결하세요.");
                } else if (!main6.hasMediaPermission()) {
                    main6.requestMediaPermissions();
                } else {
                    main6.connectIfReady();
                }
                break;
            case 6:
                int flags3 = MainActivity.defaultFlags;
                MainActivity activity = this.activity;
                new StyledDialogBuilder(activity, activity).setTitle("저작권 및 재배포 안내").setMessage("© 2026 내 백업. 모든 권리 보유.\n\n내 백업의 프로그램, 자체 제작 화면·이미지 및 문구를 권리자의 사전 서면 허락 없이 복제·변조·재배포하거나 다른 제품으로 배포·판매하는 행위를 금지합니다.\n\n공식 홈페이지 링크 공유와 본인 사용을 위한 설치·백업은 가능합니다. 사용자 자신의 사진·파일에 대한 권리는 사용자에게 있습니다. 오픈소스 및 제3자 구성요소는 각각의 라이선스가 적용되며, 해당 라이선스가 허용하는 권리를 제한하지 않습니다. 법령에서 허용하는 이용은 제외합니다.\n\n배포·이용 문의: contact@app-support.example\n공식 홈페이지: https://homepage.example/").setPositiveButton("확인", null).show();
                break;
            case 7:
                MainActivity main7 = this.activity;
                if (main7.accountLinked && "expired".equals(main7.getBaseUrl())) {
                    LinearLayout linearLayout = new LinearLayout(main7);
                    // Orientation 1 is LinearLayout.VERTICAL. In the layout params below, -1 is
                    // MATCH_PARENT.
                    linearLayout.setOrientation(1);
                    linearLayout.setPadding(main7.dp(24), main7.dp(16), main7.dp(24), main7.dp(20));
                    linearLayout.setBackgroundColor(-1290);
                    ImageView imageView = new ImageView(main7);
                    imageView.setImageResource(DrawableIds.brand_cloud);
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    linearLayout.addView(imageView, new LinearLayout.LayoutParams(-1, main7.dp(110)));
                    TextView textView = new TextView(main7);
                    textView.setTextSize(18.0f);
                    textView.setTextColor(-13293531);
                    textView.setText("7일 무료 이용이 끝났어요.\n\n소중한 추억을 계속 보관하기 위해 한 달 커피 한 잔 값인 월 3,000원으로 구독하시겠어요?\n\n구독은 직접 선택하며, 신청하지 않으면 결제되지 않습니다. 기존 백업은 계속 열람·복구할 수 있어요.\n\n현재 결제 서비스는 준비 중이에요. PC의 내 백업 홈페이지에서 안내를 확인해 주세요.");
                    linearLayout.addView(textView);
                    Button button = new Button(main7);
                    button.setText("확인했어요");
                    main7.styleButton(button, -1017820, -1);
                    linearLayout.addView(button);
                    Dialog create = new StyledDialogBuilder(main7, main7).setView(linearLayout).create();
                    button.setOnClickListener(new DialogClickListener(create, 1));
                    create.show();
                    MainActivity.disableSounds(create.getWindow().getDecorView());
                } else {
                    boolean linked = main7.accountLinked;
                    if (linked) {
                        if (linked) {
                            new StyledDialogBuilder(main7, main7).setTitle("출시 기념 무료 이용").setMessage("출시 기념으로 무료 제공 중입니다. 향후 기존 이용자를 포함한 전체 이용자에게 월·연 구독이 적용될 수 있습니다. 전환 일정과 요금은 사전에 안내하며, 직접 구독을 신청하기 전에는 요금이 청구되지 않습니다.").setPositiveButton("확인", null).show();
                        } else {
                            boolean boolValue = "subscribed".equals(main7.getBaseUrl());
                            long j = boolValue ? main7.paidUntil : main7.getTrialEnd();
                            // The end time is stored in seconds and Date takes milliseconds, so
                            // 1,700,000,000 becomes 1,700,000,000,000. A value of 0 or less shows
                            // the "check after connecting to the PC" text instead of a date.
                            String str2 = j > 0 ? new SimpleDateFormat("yyyy년 M월 d일 HH:mm", Locale.KOREA).format(new Date(j * 1000L)) : "PC 연결 후 확인할 수 있어요";
                            String str3 = boolValue ? "구독 이용 종료일: " + str2 : "무료 이용 종료일: " + str2 + "\n\n7일 동안 편하게 이용하세요. 구독은 나중에 직접 선택하며, 자동 결제되지 않습니다.";
                            if (!main7.phoneAccountLinked) {
                                str3 = str3 + "\n\nPC에서 인증한 계정으로 자동 연결을 확인하고 있습니다.";
                            }
                            new StyledDialogBuilder(main7, main7).setTitle(boolValue ? "구독사용기간" : "무료 사용기간").setMessage(str3).setPositiveButton("확인", null).show();
                        }
                    } else {
                        main7.refreshStatus();
                        main7.showStatus("PC에서 홈페이지 연결 코드를 입력한 뒤 QR로 연결하세요. 휴대폰은 자동으로 인증됩니다.");
                    }
                }
                break;
            case 8:
                int flags4 = MainActivity.defaultFlags;
                MainActivity activity2 = this.activity;
                QrScanBuilder qrScanBuilder = new QrScanBuilder(activity2);
                qrScanBuilder.captureActivity = PortraitCaptureActivity.class;
                // Limiting the scan to QR_CODE keeps the scanner from accepting other barcode
                // types.
                qrScanBuilder.formats = Arrays.asList("QR_CODE");
                qrScanBuilder.hints.put("PROMPT_MESSAGE", "PC 화면의 연결 QR을 스캔하세요");
                qrScanBuilder.hints.put("BEEP_ENABLED", Boolean.FALSE);
                if (qrScanBuilder.captureActivity == null) {
                    qrScanBuilder.captureActivity = CaptureActivity.class;
                }
                Class<?> cls = qrScanBuilder.captureActivity;
                Activity activity3 = qrScanBuilder.activity;
                Intent intent = new Intent(activity3, cls);
                intent.setAction("com.google.zxing.client.android.SCAN");
                if (qrScanBuilder.formats != null) {
                    StringBuilder sb = new StringBuilder();
                    for (String str4 : qrScanBuilder.formats) {
                        // Formats are joined with commas and no spaces. For example, ["QR_CODE",
                        // "EAN_13"] becomes "QR_CODE,EAN_13".
                        if (sb.length() > 0) {
                            sb.append(',');
                        }
                        sb.append(str4);
                    }
                    intent.putExtra("SCAN_FORMATS", sb.toString());
                }
                // 67108864 is FLAG_ACTIVITY_CLEAR_TOP (0x04000000) and 524288 is 0x00080000
                // (FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET).
                intent.addFlags(67108864);
                intent.addFlags(524288);
                // Each hint is put into the intent with its own type, so a Boolean such as
                // BEEP_ENABLED arrives as a boolean extra. Any other type is sent as its
                // toString() text. A null value would throw at toString().
                for (Map.Entry entry : qrScanBuilder.hints.entrySet()) {
                    String str5 = (String) entry.getKey();
                    Object value = entry.getValue();
                    if (value instanceof Integer) {
                        intent.putExtra(str5, (Integer) value);
                    } else if (value instanceof Long) {
                        intent.putExtra(str5, (Long) value);
                    } else if (value instanceof Boolean) {
                        intent.putExtra(str5, (Boolean) value);
                    } else if (value instanceof Double) {
                        intent.putExtra(str5, (Double) value);
                    } else if (value instanceof Float) {
                        intent.putExtra(str5, (Float) value);
                    } else if (value instanceof Bundle) {
                        intent.putExtra(str5, (Bundle) value);
                    } else if (value instanceof int[]) {
                        intent.putExtra(str5, (int[]) value);
                    } else if (value instanceof long[]) {
                        intent.putExtra(str5, (long[]) value);
                    } else if (value instanceof boolean[]) {
                        intent.putExtra(str5, (boolean[]) value);
                    } else if (value instanceof double[]) {
                        intent.putExtra(str5, (double[]) value);
                    } else if (value instanceof float[]) {
                        intent.putExtra(str5, (float[]) value);
                    } else if (value instanceof String[]) {
                        intent.putExtra(str5, (String[]) value);
                    } else {
                        intent.putExtra(str5, value.toString());
                    }
                }
                // The scan result comes back through the activity's onActivityResult under this
                // request code.
                activity3.startActivityForResult(intent, qrScanBuilder.requestCode);
                break;
            case 9:
                int flags5 = MainActivity.defaultFlags;
                main = this.activity;
                if (main.ensurePairingReady()) {
                    main.requestPhonePick("pc", true);
                }
                break;
            case 10:
                int flags6 = MainActivity.defaultFlags;
                this.activity.openAppSettings();
                break;
            case 11:
                int flags7 = MainActivity.defaultFlags;
                MainActivity activity4 = this.activity;
                if (activity4.ensurePairingReady()) {
                    activity4.requestPhonePick("phone", false);
                }
                break;
            case 12:
                int flags8 = MainActivity.defaultFlags;
                MainActivity activity5 = this.activity;
                activity5.resetTransfer();
                activity5.showStatus("사진 선택을 취소했습니다.");
                break;
            case 13:
                MainActivity activity6 = this.activity;
                // The button label and the status text both follow the new paused value. Tapping
                // again reverses both.
                activity6.paused = !activity6.paused;
                activity6.pauseButton.setText(activity6.paused ? "백업재개" : "일시정지");
                activity6.statusText.setText(activity6.paused ? "일시정지 요청 · 같은 버튼으로 재개할 수 있어요." : "백업을 재개합니다.");
                break;
            case 14:
                MainActivity activity7 = this.activity;
                int flags9 = MainActivity.defaultFlags;
                PcDownloadServer transferSession = PcTransferService.transferServer;
                // The address is copied and the toast shown only while a transfer session exists
                // and is open. Otherwise the tap has no effect.
                if (transferSession != null && !transferSession.closed) {
                    ((ClipboardManager) activity7.getSystemService("clipboard")).setPrimaryClip(ClipData.newPlainText("PC download", transferSession.getUrl()));
                    Toast.makeText(activity7, "PC 브라우저 주소창에 입력해 주세요.", Toast.LENGTH_SHORT).show();
                }
                break;
            case 15:
                int flags10 = MainActivity.defaultFlags;
                MainActivity activity8 = this.activity;
                new StyledDialogBuilder(activity8, activity8).setTitle("저작권 및 재배포 안내").setMessage("© 2026 내 백업. 모든 권리 보유.\n\n내 백업의 프로그램, 자체 제작 화면·이미지 및 문구를 권리자의 사전 서면 허락 없이 복제·변조·재배포하거나 다른 제품으로 배포·판매하는 행위를 금지합니다.\n\n공식 홈페이지 링크 공유와 본인 사용을 위한 설치·백업은 가능합니다. 사용자 자신의 사진·파일에 대한 권리는 사용자에게 있습니다. 오픈소스 및 제3자 구성요소는 각각의 라이선스가 적용되며, 해당 라이선스가 허용하는 권리를 제한하지 않습니다. 법령에서 허용하는 이용은 제외합니다.\n\n배포·이용 문의: contact@app-support.example\n공식 홈페이지: https://homepage.example/").setPositiveButton("확인", null).show();
                break;
            case 16:
                // callOnClick runs the QR button's own listener, so this tap behaves the same as
                // tapping that button.
                this.activity.pcQrButton.callOnClick();
                break;
            case 17:
                int flags11 = MainActivity.defaultFlags;
                MainActivity activity9 = this.activity;
                new StyledDialogBuilder(activity9, activity9).setTitle("연결 안내").setMessage(activity9.statusText.getText()).setPositiveButton("확인", null).show();
                break;
            default:
                // Unknown codes fall through to the install button's listener the same way.
                this.activity.installButton.callOnClick();
                break;
        }
    }
}
