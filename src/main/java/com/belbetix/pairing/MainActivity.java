/*
 * Pairs the phone with a PC on the local network and backs up photos and videos to it over HTTPS.
 * onCreate builds two overlapping screens: a pairing panel, shown first, and a scrolling backup
 * screen, hidden at start. Numbered listener and task objects act on this activity's public
 * fields. A scanned QR code supplies the host, port and certificate fingerprint. openConnection
 * pins every request to that fingerprint, and postJson, uploadChunk and fetchControl all go
 * through it. Backups run on background threads that check the volatile cancelled, paused and
 * connected flags between steps, while account state is cached in the "ui_preferences" shared
 * preferences and reloaded on each start.
 */
package com.belbetix.pairing;

import app.pairing.transfer.ScanResultTask;

import app.pairing.ui.AccountCheckTask;
import app.pairing.ui.ActivityActionTask;
import app.pairing.ui.BackupTask;
import app.pairing.ui.ChoiceDialogListener;
import app.pairing.ui.CertificatePinVerifier;
import app.pairing.ui.ConnectionStateUpdater;
import app.pairing.ui.DismissCallbackListener;
import app.pairing.ui.DismissClickListener;
import app.pairing.ui.DisconnectNotifier;
import app.pairing.ui.DrawableIds;
import app.pairing.ui.FileEntry;
import app.pairing.ui.FingerprintTrustManager;
import app.pairing.ui.ImmersiveModeListener;
import app.pairing.ui.MainClickListener;
import app.pairing.ui.PairingException;
import app.pairing.ui.PermissionDismissListener;
import app.pairing.ui.ProgressTextUpdater;
import app.pairing.ui.ResponsiveLayoutListener;
import app.pairing.ui.SelectionRequestTask;
import app.pairing.ui.StatusPresenter;
import app.pairing.ui.StatusUpdater;
import app.pairing.ui.StringLruCache;
import app.pairing.ui.StyledDialogBuilder;
import app.pairing.ui.TextChangeWatcher;
import app.pairing.ui.ThumbnailLoader;
import app.pairing.ui.TransferClickListener;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Size;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.pairing.scan.QrScanBuilder;
import app.pairing.scan.QrScanResult;

public class MainActivity extends Activity {
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult ignores results
     * carrying any other code.
     */
    private static final int STORAGE_PERMISSION_REQUEST = 20;
    public static final int PICK_FILES_REQUEST = 30;
    public boolean returningFromAccount;
    public boolean showingLog;
    public HashSet<String> includedFolders;
    public HashSet<String> excludedFolders;
    public volatile boolean keepRunning;
    public volatile boolean connected;
    public Button cancelButton;
    public volatile boolean folderLoading;
    public volatile boolean transferAborted;
    public Button accountButton;
    public TextView accountStatus;
    public long trialEnd;
    public long paidUntil;
    public boolean accountLinked;
    public boolean phoneAccountLinked;
    public volatile long lastStatusRefresh;
    public boolean canBackup;
    public AlertDialog dialog;
    public boolean deliveryDialogShown;
    public Button installButton;
    public TextView statusText;
    public ScrollView scrollView;
    public TextView selectionText;
    public LinearLayout pairingPanel;
    public LinearLayout pickerList;
    public TextView hintText;
    public EditText hostInput;
    public TextView titleText;
    public EditText codeInput;
    public TextView instructionsText;
    public Button qrButton;
    public Button pcPickButton;
    /**
     * Incremented by disconnect and onDestroy, so each increment marks a new connection lifetime.
     */
    public volatile int generation;
    public Button phonePickButton;
    public Button disconnectButton;
    public Button pauseButton;
    public Button sendSelectedButton;
    /**
     * Set by postJson for tracked file paths and by uploadChunk while a request is open. Each of
     * them clears it in finally only if it still holds their own connection, so a newer request's
     * connection is not erased.
     */
    public volatile HttpsURLConnection activeConnection;
    public Button settingsButton;
    public TextView connectionStatus;
    public TextView progressText;
    public Button retryButton;
    public ProgressBar progressBar;
    public Button cancelTransferButton;
    public ImageView heroImage;
    public Dialog setupDialog;
    public Button pcQrButton;
    public Dialog permissionDialog;
    public String host;
    public String token;
    /**
     * 64 lowercase hex characters taken from the QR code; openConnection throws while it is null,
     * so no request can be made before a valid scan.
     */
    public volatile String fingerprint;
    public volatile boolean destinationReady;
    public volatile boolean cancelled;
    public boolean permissionPromptShown;
    public volatile boolean running;
    public volatile boolean disconnectPending;
    public boolean pendingBackup;
    public boolean pendingFolderLoad;
    public boolean returningFromSettings;
    public boolean selectionLoaded;
    public boolean folderListShown;
    public boolean fullAccessPromptShown;
    public Dialog activeDialog;
    public final HashSet<String> checkedFolders = new HashSet<>();
    public final ArrayList<FileEntry> selectedFiles = new ArrayList<>();
    public final ExecutorService worker = Executors.newSingleThreadExecutor();
    public volatile String selectionOwner = "";
    public String accountPhase = "";
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Replaced by sendCatalog with a copy of the list it was given.
     */
    public volatile ArrayList<FileEntry> catalogItems = new ArrayList<>();
    /**
     * Default port, overwritten by the port parameter of a valid QR code.
     */
    public int port = 8765;
    public volatile boolean paused = false;
    public volatile boolean pcCancelled = false;
    public volatile boolean userCancelled = false;
    public volatile boolean cancelPending = false;
    /**
     * Thumbnail Base64 strings keyed by "uri:dateModified:size", so a file whose date or size
     * changes misses the cache and is rendered again.
     */
    public final StringLruCache thumbnailCache = new StringLruCache(8 * 1024 * 1024);
    /**
     * Set on every touch-down in dispatchTouchEvent and consumed by fetchControl, which sends the
     * activity header at most once per set.
     */
    public final AtomicBoolean userActive = new AtomicBoolean(true);
    public final Object lock = new Object();

    /**
     * Walks the view tree depth-first and turns off click sounds on every view. showDeliveryDialog
     * calls it on the dialog's decor view after show, because the window and its buttons only
     * exist by then.
     */
    public static void disableSounds(View root) {
        root.setSoundEffectsEnabled(false);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                disableSounds(group.getChildAt(i));
            }
        }
    }

    /**
     * Touches views, so callers must be on the UI thread; it puts the progress display back to 0%
     * and enables both the pause and cancel buttons.
     */
    public static void resetCancelledUi(MainActivity activity) {
        activity.progressBar.setProgress(0);
        activity.progressText.setText("백업 취소 · 0%");
        activity.pauseButton.setText("일시정지");
        activity.pauseButton.setEnabled(true);
        activity.cancelTransferButton.setEnabled(true);
    }

    public static void hideTransferButtons(MainActivity activity) {
        activity.pauseButton.setVisibility(View.GONE);
        activity.retryButton.setVisibility(View.GONE);
        activity.cancelTransferButton.setVisibility(View.GONE);
    }

    /**
     * Accepts only exactly 64 lowercase hex digits, so the result is always 32 bytes. Uppercase,
     * null or wrong-length input throws IllegalArgumentException. Each pair of digits becomes one
     * byte, e.g. "0a" gives 10 and "ff" gives -1 as a signed byte.
     */
    public static byte[] hexToBytes(String hex) {
        if (hex == null || !hex.matches("[0-9a-f]{64}")) throw new IllegalArgumentException("Invalid pin");
        byte[] bytes = new byte[32];
        for (int i = 0; i < 32; i++) {
            int start = i * 2;
            bytes[i] = (byte) Integer.parseInt(hex.substring(start, start + 2), 16);
        }
        return bytes;
    }

    /**
     * Reads the whole success body into memory, decodes it as UTF-8 and parses it as one JSON
     * object. For error status codes getInputStream throws IOException, so callers check the
     * response code first.
     */
    public static JSONObject readJson(HttpsURLConnection connection) throws IOException, JSONException {
        try (InputStream input = connection.getInputStream()) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
        }
    }

    /**
     * The radius is given in dp and converted to pixels with dp, e.g. 18 at density 3 gives 54
     * pixels.
     */
    public final GradientDrawable roundedBackground(int color, int radiusDp) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(dp(radiusDp));
        return background;
    }

    /** Sends the photo list to the PC in batches of at most 100 items and about 58 KB. */
    public final void sendCatalog(ArrayList<FileEntry> items) {
        // Each item is sent with an empty "thumb"; previews are sent per file later by uploadFile.
        // "reset" is true only on the first POST, and only the last POST carries "complete" true.
        // Example: 250 small items give posts of 100 (reset true), 100 and 50 (complete true). An
        // empty list still sends one POST with reset and complete both true.
        try {
            catalogItems = new ArrayList<>(items);
            JSONArray batch = new JSONArray();
            Iterator<FileEntry> iterator = items.iterator();
            boolean reset = true;
            while (iterator.hasNext()) {
                FileEntry entry = iterator.next();
                JSONObject item = new JSONObject()
                        .put("path", entry.path)
                        .put("size", entry.size)
                        .put("date", entry.dateModified)
                        .put("thumb", "");
                // Serializes a copy of the batch with the new item appended; if that would exceed
                // 58000 UTF-8 bytes, the current batch is sent first and the item starts a new
                // one. The length check keeps an empty batch from being flushed, so one oversized
                // item still goes out alone.
                if (batch.length() > 0 && new JSONArray(batch.toString()).put(item).toString()
                        .getBytes(StandardCharsets.UTF_8).length > 58000) {
                    postJson(host, port, "/catalog",
                            new JSONObject().put("items", batch).put("reset", reset).put("complete", false), token);
                    batch = new JSONArray();
                    reset = false;
                }
                batch.put(item);
                // Count limit, checked after adding, so no batch exceeds 100 items.
                if (batch.length() == 100) {
                    postJson(host, port, "/catalog",
                            new JSONObject().put("items", batch).put("reset", reset).put("complete", false), token);
                    batch = new JSONArray();
                    reset = false;
                }
            }
            postJson(host, port, "/catalog",
                    new JSONObject().put("items", batch).put("reset", reset).put("complete", true), token);
        } catch (Exception exception) {
            showStatus("PC 사진 목록 준비 실패: ".concat(exception.getClass().getSimpleName()));
            try {
                postJson(host, port, "/catalog", new JSONObject().put("items", new JSONArray())
                        .put("error", exception.getClass().getSimpleName()), token);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * The running check keeps a second backup thread from starting. Otherwise UI action 3 is
     * queued on the main thread and action 4 runs on a new thread.
     */
    public final void connectIfReady() {
        if (connected && host != null && token != null) {
            if (running) return;
            runOnUiThread(new ActivityActionTask(this, 3));
            new Thread(new ActivityActionTask(this, 4)).start();
            return;
        }
        showStatus("PC와 연결해 주세요.");
    }

    /**
     * The field is written at once on the calling thread so background loops reading it see the
     * change; only the view update is posted to the UI thread.
     */
    public final void setConnected(boolean value) {
        connected = value;
        runOnUiThread(new ConnectionStateUpdater(this, value, 0));
    }

    /**
     * Posts to the UI thread, so worker threads can call it directly.
     */
    public final void showStatus(String message) {
        runOnUiThread(new StatusPresenter(this, message, 0));
    }

    public final void showPermissionPrompt() {
        // Shown at most once per activity instance, since permissionPromptShown is never cleared
        // here.
        if (hasMediaPermission() || permissionPromptShown || isFinishing()) {
            return;
        }
        permissionPromptShown = true;
        String permission = Build.VERSION.SDK_INT >= 33
                ? Manifest.permission.READ_MEDIA_IMAGES
                : Manifest.permission.READ_EXTERNAL_STORAGE;
        // requestMediaPermissions stores the "requested" flag. If permission was asked for before
        // and the system no longer offers a rationale, the request is treated as permanently
        // denied and the positive button opens the app settings instead of asking again.
        boolean permanentlyDenied = getSharedPreferences("ui_preferences", MODE_PRIVATE)
                .getBoolean("media_permission_requested", false)
                && !shouldShowRequestPermissionRationale(permission);
        Dialog prompt = new StyledDialogBuilder(this, this)
                .setTitle("사진 접근 권한이 필요해요")
                .setMessage("사진을 백업하려면 내 백업 앱의 사진·동영상 접근을 허용해 주세요. 일부 사진만 허용해도 선택한 사진을 백업할 수 있어요.")
                .setPositiveButton(permanentlyDenied ? "앱 설정 열기" : "권한 허용하기",
                        new ChoiceDialogListener(this, permanentlyDenied))
                .setNegativeButton("나중에", null)
                .create();
        // permissionDialog keeps a reference to the prompt, and dismiss listener 1 handles its
        // closing.
        prompt.setOnDismissListener(new PermissionDismissListener(this, 1));
        permissionDialog = prompt;
        prompt.show();
    }

    public final void showDeliveryDialog() {
        // deliveryDialogShown is saved in onSaveInstanceState, and onCreate reopens the dialog
        // when it was set, so the dialog survives activity recreation.
        if (deliveryDialogShown) return;
        deliveryDialogShown = true;
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(22), dp(18), dp(22), dp(12));
        box.setBackgroundColor(0xfffffaf6);
        TextView header = new TextView(this);
        header.setText("PC에 백업툴 설치");
        header.setTextSize(22);
        header.setTypeface(null, Typeface.BOLD);
        header.setTextColor(0xff352825);
        box.addView(header);
        TextView guideBox = new TextView(this);
        guideBox.setText(
                "먼저 확인해 주세요\n"
                + "PC와 휴대폰은 반드시\n"
                + "같은 Wi-Fi에 연결되어야 해요.");
        guideBox.setTextSize(20);
        guideBox.setTypeface(null, Typeface.BOLD);
        guideBox.setTextColor(0xff94440e);
        guideBox.setPadding(dp(16), dp(16), dp(16), dp(16));
        GradientDrawable guideBackground = new GradientDrawable();
        guideBackground.setColor(0xffffead7);
        guideBackground.setCornerRadius(dp(14));
        guideBackground.setStroke(dp(1), 0xfff5bd8b);
        guideBox.setBackground(guideBackground);
        LinearLayout.LayoutParams guideParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        guideParams.topMargin = dp(16);
        guideParams.bottomMargin = dp(12);
        box.addView(guideBox, guideParams);
        TextView subnetNotice = new TextView(this);
        subnetNotice.setText("휴대폰 데이터(4G·5G)나 다른 Wi-Fi에서는 아래 주소에 연결할 수 없어요. PC가 공유기에 유선으로 연결되어 있어도 같은 네트워크라면 사용할 수 있어요.");
        subnetNotice.setTextSize(14);
        subnetNotice.setTextColor(0xff766760);
        box.addView(subnetNotice);
        TextView steps = new TextView(this);
        steps.setTextSize(17);
        steps.setTextColor(0xff352825);
        steps.setPadding(0, dp(14), 0, 0);
        steps.setText("① 같은 Wi-Fi 연결을 확인하세요.\n"
                + "② 아래 주소를 PC 브라우저에 입력하세요.\n"
                + "③ PC에서 6자리 코드를 입력해 다운로드하세요.\n"
                + "④ ZIP을 압축 해제하고 ‘MyBackup_PC_1.38_Setup.exe’로 설치하세요. "
                + "설치를 마치면 내 백업이 자동으로 실행됩니다.");
        box.addView(steps);
        // urlBox, codeBox and expiresBox are left empty here; the StatusUpdater posted at the end
        // fills them and receives the dialog and copy button too.
        TextView urlBox = new TextView(this);
        urlBox.setTextSize(19);
        urlBox.setTextColor(0xff94440e);
        urlBox.setTextIsSelectable(true);
        urlBox.setPadding(0, dp(14), 0, dp(10));
        box.addView(urlBox);
        TextView codeBox = new TextView(this);
        codeBox.setTextSize(28);
        codeBox.setTextColor(0xff352825);
        box.addView(codeBox);
        TextView expiresBox = new TextView(this);
        expiresBox.setTextSize(15);
        expiresBox.setTextColor(0xff766760);
        expiresBox.setPadding(0, dp(12), 0, dp(16));
        box.addView(expiresBox);
        Button copyButton = new Button(this);
        copyButton.setText("주소 복사");
        styleButton(copyButton, 0xfff07824, Color.WHITE);
        box.addView(copyButton);
        Button otherButton = new Button(this);
        otherButton.setText("다른 방법으로 보내기");
        styleButton(otherButton, 0xfffff0e1, 0xff94440e);
        box.addView(otherButton);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(box);
        AlertDialog transferDialog = new StyledDialogBuilder(this, this)
                .setView(scroll)
                .setNegativeButton("닫기", new DismissClickListener(1))
                .create();
        StatusUpdater updater = new StatusUpdater(this, transferDialog, urlBox, codeBox, copyButton, expiresBox);
        copyButton.setOnClickListener(new MainClickListener(this, 14));
        otherButton.setOnClickListener(new TransferClickListener(this, otherButton, 1));
        // The dismiss listener receives the same updater, so closing the dialog can act on it.
        transferDialog.setOnDismissListener(new DismissCallbackListener(this, updater));
        transferDialog.show();
        disableSounds(transferDialog.getWindow().getDecorView());
        // Posted after show so the updater first runs once the dialog's views are attached.
        mainHandler.post(updater);
    }

    public final void startBackup() {
        // The checks run in order: a pending cancel, then pairing (which also resets the transfer
        // UI), then an already running backup.
        if (cancelPending) {
            showStatus("이전 백업 취소를 처리 중입니다. 잠시 후 다시 시작하세요.");
            return;
        }
        if (!ensurePairingReady()) {
            resetTransfer();
            return;
        }
        if (running) return;
        // Copies are made because the fields are cleared just below, while the worker thread keeps
        // using its own sets.
        HashSet<String> folders = includedFolders == null ? null : new HashSet<>(includedFolders);
        HashSet<String> excluded = excludedFolders == null ? null : new HashSet<>(excludedFolders);
        // Without a folder selection, the individually picked files are sent.
        ArrayList<FileEntry> files = excluded == null ? new ArrayList<>(selectedFiles) : new ArrayList<>();
        // Cleared so the next backup needs a new folder choice; without one, startBackup falls
        // back to selectedFiles.
        includedFolders = null;
        excludedFolders = null;
        // All cancel and pause flags are reset before running is set, so the new worker never
        // starts with a stale cancel.
        cancelled = false;
        paused = false;
        pcCancelled = false;
        userCancelled = false;
        running = true;
        cancelButton.setVisibility(View.GONE);
        runOnUiThread(new ActivityActionTask(this, 2));
        showStatus("사진 목록 확인 중...");
        // The worker receives three inputs: the file list, which is empty when folders are
        // excluded, and the two folder sets, each of which may be null.
        new Thread(new BackupTask(this, files, folders, excluded, 0)).start();
    }

    /**
     * Gives the button LinearLayout params of full width, 48 dp high and an 8 dp bottom margin.
     * Views later added with their own params, such as pauseButton in onCreate, have these
     * replaced.
     */
    public final void styleButton(Button button, int background, int textColor) {
        button.setAllCaps(false);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setPadding(dp(8), 0, dp(8), 0);
        button.setTextSize(16);
        button.setTypeface(null, Typeface.BOLD);
        button.setTextColor(textColor);
        button.setBackground(roundedBackground(background, 18));
        button.setElevation(dp(4));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
        params.bottomMargin = dp(8);
        button.setLayoutParams(params);
    }

    /**
     * Minimum sizes and padding are set again after styleButton to make the button narrower;
     * removing the state list animator stops press animations from changing its elevation, which
     * stays at 4 dp.
     */
    public final void styleCompactButton(Button button) {
        styleButton(button, 0xfff07824, Color.WHITE);
        button.setMinWidth(0);
        button.setMinHeight(0);
        button.setPadding(dp(6), 0, dp(6), 0);
        button.setStateListAnimator(null);
        button.setElevation(dp(4));
    }

    /** Returns a letterboxed 360x270 JPEG preview as Base64, or "" when none can be made. */
    public final String thumbnailBase64(Uri uri, long dateModified, long size) {
        // Below API 29 no thumbnail is made and "" is returned at once.
        if (Build.VERSION.SDK_INT < 29) return "";
        String key = uri.toString() + ":" + dateModified + ":" + size;
        String cached = thumbnailCache.get(key);
        if (cached != null) return cached;
        Bitmap bitmap = null;
        try {
            Bitmap source = ThumbnailLoader.load(getContentResolver(), uri, new Size(360, 270));
            bitmap = source;
            Bitmap framed = Bitmap.createBitmap(360, 270, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(framed);
            canvas.drawColor(0xfffffaf5);
            // Fits the source inside 360x270 without cropping and centres it. Example: 3000x4000
            // gives scale min(0.12, 0.0675) = 0.0675, so the image is 202.5x270, drawn from x
            // 78.75 to 281.25 with the margins left in the background colour.
            float scale = Math.min(360f / source.getWidth(), 270f / source.getHeight());
            float width = source.getWidth() * scale;
            float height = source.getHeight() * scale;
            canvas.drawBitmap(source, null,
                    new RectF((360f - width) / 2f, (270f - height) / 2f, (width + 360f) / 2f, (height + 270f) / 2f),
                    new Paint(Paint.FILTER_BITMAP_FLAG));
            source.recycle();
            // From here on the framed bitmap is the one recycled in finally. The source was
            // recycled just above, and before this line a failure leaves bitmap pointing at the
            // source.
            bitmap = framed;
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // Tries qualities 80, 70, 60, 50, 40 and 30. The first Base64 string of at most 45000
            // characters is cached and returned; if all six are too long, "" is returned and
            // nothing is cached.
            for (int quality = 80; quality >= 30; quality -= 10) {
                output.reset();
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output);
                String encoded = Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
                if (encoded.length() <= 45000) {
                    thumbnailCache.put(key, encoded);
                    return encoded;
                }
            }
            return "";
        } catch (Exception exception) {
            return "";
        } finally {
            if (bitmap != null) bitmap.recycle();
        }
    }

    /**
     * Must run on the UI thread because it sets text on accountStatus.
     */
    public final void applyAccountState(JSONObject status) {
        if (status != null) {
            // Missing flags default to true, so a status without these keys counts as linked.
            accountLinked = status.optBoolean("account_linked", true);
            phoneAccountLinked = status.optBoolean("phone_linked", true);
            getSharedPreferences("ui_preferences", MODE_PRIVATE)
                    .edit()
                    .putBoolean("phone_account_linked", phoneAccountLinked)
                    .apply();
            // An "unavailable" phase keeps the previous phase and dates in memory and in
            // preferences. "launch_free" true overrides whatever phase the PC sent.
            if (!"unavailable".equals(status.optString("phase"))) {
                accountPhase = status.optBoolean("launch_free", false)
                        ? "launch_free" : status.optString("phase");
                trialEnd = status.optLong("trial_expires", 0);
                paidUntil = status.optLong("paid_until", 0);
                getSharedPreferences("ui_preferences", MODE_PRIVATE)
                        .edit()
                        .putString("account_phase", accountPhase)
                        .putLong("account_trial_end", trialEnd)
                        .putLong("account_paid_end", paidUntil)
                        .apply();
            }
            getSharedPreferences("ui_preferences", MODE_PRIVATE)
                    .edit()
                    .putBoolean("account_linked", accountLinked)
                    .apply();
            // The status line is chosen in this order: the status's own phase being "unavailable",
            // then the stored phase being active or launch_free, expired, unavailable or
            // subscribed, then a default text.
            accountStatus.setText("unavailable".equals(status.optString("phase"))
                    ? "계정 연결됨 · 이용 기간 확인이 지연되고 있어요."
                    : "active".equals(accountPhase) || "launch_free".equals(accountPhase)
                    ? "출시 기념 무료 이용 중 · 향후 월·연 구독 전환 예정 · 신청 전 청구 없음"
                    : "expired".equals(accountPhase)
                    ? "7일 무료 이용이 끝났어요. 구독은 필요할 때 직접 선택해 주세요."
                    : "unavailable".equals(accountPhase)
                    ? "계정 연결됨 · 이용 기간을 확인하지 못했어요. PC의 회원 서버 연결을 확인해 주세요."
                    : "subscribed".equals(accountPhase)
                    ? "구독 이용 중 · 소중한 추억을 함께 지켜요."
                    : "계정 연결 후 출시 기념 무료 이용 · 자동 결제 없음");
        } else {
            // With no status, as in the onCreate call, only the cached link flag picks the text.
            accountStatus.setText(accountLinked
                    ? "계정 연결됨 · PC에 연결하면 이용 기간을 확인해요."
                    : "설치일 기준 7일 무료 이용 · 구독은 나중에 선택하세요.");
        }
        // canBackup is false for a null status, whatever the cached values. It also needs the PC's
        // can_backup and a linked account, and the pick and send buttons depend on it.
        canBackup = status != null && status.optBoolean("can_backup", false) && accountLinked;
        updateButtons();
        updateAccountButton();
    }

    /** Hashes the file, then uploads it in 1 MB chunks, resuming at the offset the PC reports. */
    public final void uploadFile(FileEntry entry) throws PairingException, IOException, InterruptedException,
            KeyManagementException, NoSuchAlgorithmException, JSONException {
        // Checked before the preview, so a pause also holds back the first request for a file.
        waitWhilePaused();
        // The preview is best-effort; any failure, including a thumbnail of "", never stops the
        // upload.
        try {
            String thumbnail = thumbnailBase64(entry.uri, entry.dateModified, entry.size);
            postJson(host, port, "/file/preview",
                    new JSONObject().put("path", entry.path).put("thumb", thumbnail), token);
        } catch (Exception ignored) {
        }
        // The first pass reads the whole file only to compute its SHA-256, checking pause and
        // cancel after every read of up to 1 MiB.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        runOnUiThread(new ScanResultTask(this, entry, 5));
        try (InputStream input = getContentResolver().openInputStream(entry.uri)) {
            if (input == null) throw new IllegalStateException("파일 열기 실패");
            byte[] buffer = new byte[1048576];
            int read;
            while ((read = input.read(buffer)) != -1) {
                waitWhilePaused();
                if (cancelled) throw new PairingException();
                digest.update(buffer, 0, read);
            }
        }
        if (cancelled) throw new PairingException();
        // Two lowercase hex digits per byte give the 64-character digest sent with "/file/begin".
        StringBuilder hash = new StringBuilder();
        for (byte value : digest.digest()) {
            hash.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        JSONObject begin = postJson(host, port, "/file/begin",
                new JSONObject().put("path", entry.path).put("size", entry.size).put("sha256", hash.toString()),
                token);
        // When the PC answers complete true for this path, size and hash, nothing is uploaded and
        // no commit is sent.
        if (begin.getBoolean("complete")) return;
        String uploadId = begin.getString("id");
        long offset = begin.getLong("offset");
        // The stream is reopened from the start, so the bytes before the PC's resume offset must
        // be read and dropped. Example: offset 2,500,000 is skipped with reads of at most
        // 1,048,576, 1,048,576 and 402,848 bytes. A shorter file ends the stream early and throws.
        try (InputStream input = getContentResolver().openInputStream(entry.uri)) {
            if (input == null) throw new IllegalStateException("파일 열기 실패");
            byte[] buffer = new byte[1048576];
            int read;
            for (long skipped = 0L; skipped < offset; skipped += read) {
                read = input.read(buffer, 0, (int) Math.min(1048576, offset - skipped));
                if (read < 0) throw new IllegalStateException("이어받기 위치 초과");
            }
            // The next offset comes from the PC's answer, not from a local sum, and the loop ends
            // once it reaches entry.size.
            while (offset < entry.size) {
                waitWhilePaused();
                if (cancelled) throw new PairingException();
                // Each chunk holds at most 1 MiB and never more than the bytes left; end of stream
                // before entry.size means the file shrank since it was listed.
                int chunk = input.read(buffer, 0, (int) Math.min(1048576, entry.size - offset));
                if (chunk < 0) throw new IllegalStateException("파일 크기 변경됨");
                JSONObject response = uploadChunk(host, port, uploadId, offset, buffer, chunk);
                offset = response.getLong("offset");
                runOnUiThread(new ProgressTextUpdater(this, entry, offset, 1));
            }
        }
        // A cancel that arrives after the last chunk still stops the commit, leaving the upload
        // unfinished on the PC.
        if (cancelled) throw new PairingException();
        postJson(host, port, "/file/commit", new JSONObject().put("id", uploadId), token);
    }

    /** Blocks while the transfer is paused; throws when it is cancelled or disconnected meanwhile. */
    public final void waitWhilePaused() throws PairingException, InterruptedException {
        // Returns at once when not paused. Otherwise it tells the PC about the pause, ignoring any
        // failure, and polls every 100 ms.
        if (!paused) return;
        try {
            postJson(host, port, "/file/pause", new JSONObject(), token);
        } catch (Exception ignored) {
        }
        runOnUiThread(new ActivityActionTask(this, 16));
        while (paused && !cancelled && connected) {
            Thread.sleep(100L);
        }
        // A disconnect during the pause also sets cancelled, so every other loop that checks the
        // flag stops too.
        if (cancelled || !connected) {
            cancelled = true;
            throw new PairingException();
        }
        // Unlike the pause request, a failed resume request is not caught and ends the upload.
        postJson(host, port, "/file/resume", new JSONObject(), token);
        runOnUiThread(new ActivityActionTask(this, 17));
    }

    /**
     * Returns the first non-loopback IPv4 address on any network with Wi-Fi transport, in the
     * order getAllNetworks gives. Mobile-only connections throw IOException with a message asking
     * for Wi-Fi.
     */
    public final Inet4Address wifiAddress() throws IOException {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        for (Network network : manager.getAllNetworks()) {
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
            if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                LinkProperties properties = manager.getLinkProperties(network);
                if (properties != null) {
                    for (LinkAddress linkAddress : properties.getLinkAddresses()) {
                        InetAddress address = linkAddress.getAddress();
                        if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                            return (Inet4Address) address;
                        }
                    }
                }
            }
        }
        throw new IOException("휴대폰을 Wi-Fi에 연결해 주세요.");
    }

    /**
     * The same fallback text is returned when the package lookup fails or the version name is
     * null.
     */
    public final String getAppVersion() {
        String versionName;
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException exception) {
            return "버전 확인 필요";
        }
        if (versionName == null) return "버전 확인 필요";
        return versionName;
    }

    /**
     * The null checks matter because applyAccountState(null) in onCreate calls this before the
     * pick, send, pause, retry and cancel buttons exist. The cancel button is always enabled, even
     * without canBackup.
     */
    public final void updateButtons() {
        if (pcPickButton != null) pcPickButton.setEnabled(canBackup && !running);
        if (phonePickButton != null) phonePickButton.setEnabled(canBackup && !running);
        if (sendSelectedButton != null) sendSelectedButton.setEnabled(canBackup && !running);
        if (pauseButton != null) pauseButton.setEnabled(canBackup);
        if (retryButton != null) retryButton.setEnabled(canBackup);
        if (cancelTransferButton != null) cancelTransferButton.setEnabled(true);
    }

    /**
     * Only touch-down marks the user as active; every event is still passed on.
     */
    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            userActive.set(true);
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * On API 33 and later, any one of image, video or partial selection counts as granted (partial
     * selection only on 34+). Below 33 only the storage read permission is checked.
     */
    public final boolean hasMediaPermission() {
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= 33) {
            return checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED
                    || sdk >= 34 && checkSelfPermission(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public final void disconnect() {
        // While a backup runs, host and token are kept and only cancel flags are set. The backup's
        // end calls disconnect again, which notifies the PC.
        if (running) {
            transferAborted = true;
            cancelled = true;
            keepRunning = false;
            generation++;
            setConnected(false);
            showStatus("현재 파일을 마친 뒤 연결을 끊습니다. 완료된 파일은 보존됩니다.");
            return;
        }
        // Old values are captured before host and token are cleared, so the notifier thread can
        // still reach and authenticate with the PC after the fields are null.
        String oldHost = host;
        String oldToken = token;
        String oldFingerprint = fingerprint;
        int oldPort = port;
        keepRunning = false;
        generation++;
        cancelled = true;
        host = null;
        token = null;
        setConnected(false);
        showStatus("PC 연결이 끊어졌습니다. 다시 연결하려면 PC에서 새 QR을 여세요.");
        if (oldHost != null && oldToken != null) {
            new Thread(new DisconnectNotifier(this, oldHost, oldPort, oldToken, oldFingerprint)).start();
        }
    }

    /** Returns "subscribed", "active" or "expired" for the current account phase. */
    public final String accountState() {
        // Times are Unix seconds. "subscribed" holds only while paid > now and otherwise falls
        // through to expired. "launch_free" is always active. Any other phase except "expired" is
        // active while the trial end is unknown (0) or in the future. Example: phase "" installed
        // three days ago gives install + 604800 > now, so "active".
        String phase = accountPhase;
        long trial = getTrialEnd();
        long paid = paidUntil;
        long now = System.currentTimeMillis() / 1000L;
        if ("subscribed".equals(phase)) {
            if (paid > now) return "subscribed";
        } else if ("launch_free".equals(phase) || !"expired".equals(phase) && (trial <= 0L || trial > now)) {
            return "active";
        }
        return "expired";
    }

    /**
     * Rounds to the nearest pixel, e.g. density 2.75 × 48 = 132, plus 0.5, then truncated gives
     * 132.
     */
    public final int dp(int value) {
        return (int) (getResources().getDisplayMetrics().density * value + 0.5f);
    }

    public final JSONObject fetchControl() throws IOException, KeyManagementException, NoSuchAlgorithmException,
            JSONException {
        // A GET-style request with the default method; the read timeout stays at openConnection's
        // 15 s.
        HttpsURLConnection connection = openConnection(host, port, "/control");
        try {
            connection.setRequestProperty("Authorization", "Bearer " + token);
            // getAndSet clears the flag, so the header goes out only on the first poll after a
            // touch.
            if (userActive.getAndSet(false)) {
                connection.setRequestProperty("X-User-Activity", "1");
            }
            if (connection.getResponseCode() != 200) {
                throw new IllegalStateException("Control response " + connection.getResponseCode());
            }
            JSONObject control = readJson(connection);
            // destinationReady is updated as a side effect; loadFolders refuses to start while it
            // is false.
            destinationReady = control.optBoolean("destination_ready", false);
            return control;
        } finally {
            connection.disconnect();
        }
    }

    /** Lists images and videos, limited to the given folders when a set is passed. */
    public final ArrayList<FileEntry> queryMedia(HashSet<String> folders) {
        // Each entry's path is the relative folder plus the display name, and a non-null set keeps
        // only files whose folder string is in it.
        ArrayList<FileEntry> files = new ArrayList<>();
        String[] projection = Build.VERSION.SDK_INT >= 29
                ? new String[]{"_id", "_display_name", "_size", "relative_path", "date_modified"}
                : new String[]{"_id", "_display_name", "_size", "_data", "date_modified"};
        // MediaStore media_type values for images and videos.
        String[] selectionArgs = {"1", "3"};
        try (Cursor cursor = getContentResolver().query(MediaStore.Files.getContentUri("external"), projection,
                "media_type=? OR media_type=?", selectionArgs, null)) {
            if (cursor == null) throw new IllegalStateException("사진 목록 확인 실패");
            while (cursor.moveToNext()) {
                String name = cursor.getString(1);
                long size = cursor.getLong(2);
                // Rows without a name or with size 0 or less are skipped.
                if (name == null || size <= 0L) continue;
                String folder = cursor.getString(3);
                // Before API 29, column 3 is the full file path, cut down to its directory with a
                // trailing slash. Example: "/storage/emulated/0/DCIM/Camera/a.jpg" gives
                // "/storage/emulated/0/DCIM/Camera/", and the leading slash is then removed.
                if (Build.VERSION.SDK_INT < 29) {
                    int slash = folder == null ? -1 : folder.lastIndexOf('/');
                    folder = slash >= 0 ? folder.substring(0, slash + 1) : "Unknown/";
                }
                String relative = folder != null ? folder : "Unknown/";
                if (relative.startsWith("/")) relative = relative.substring(1);
                // Folder names must match exactly, including the trailing slash, for a file to be
                // kept.
                if (folders != null && !folders.contains(relative)) continue;
                Uri uri = ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), cursor.getLong(0));
                files.add(new FileEntry(uri, relative + name, size, cursor.getLong(4)));
            }
        }
        return files;
    }

    public final long getTrialEnd() {
        // A positive stored trial end from the PC takes priority over the install-time estimate.
        long trial = trialEnd;
        if (trial > 0L) return trial;
        long installed;
        try {
            installed = getPackageManager().getPackageInfo(getPackageName(), 0).firstInstallTime / 1000L;
        } catch (Exception exception) {
            // 0 means unknown, which accountState treats as still active.
            return 0L;
        }
        // Seven days after installation.
        return installed + 604800L;
    }

    public final void loadFolders() {
        // Without a ready destination on the PC, it shows UI action 9 and resets the transfer
        // instead of loading.
        if (!destinationReady) {
            runOnUiThread(new ActivityActionTask(this, 9));
            resetTransfer();
            return;
        }
        // folderLoading is set before the thread starts, so a second call ignores the request
        // until resetTransfer clears the flag.
        if (folderLoading) return;
        folderLoading = true;
        showStatus("사진 폴더를 불러오는 중...");
        new Thread(new ActivityActionTask(this, 8)).start();
    }

    public final void openAppSettings() {
        // Read in onResume to recheck permission after the user comes back from the settings
        // screen.
        returningFromSettings = true;
        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName())));
        showStatus("앱 권한에서 사진 및 동영상 → 모두 허용으로 변경한 뒤 돌아오세요.");
    }

    /** Opens an HTTPS connection that only trusts the certificate fingerprint from the QR code. */
    public final HttpsURLConnection openConnection(
            String address,
            int port,
            String path
    ) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        // A new SSLContext is built for each call; both the trust manager and the hostname
        // verifier receive the pin, so the certificate is checked against the fingerprint and not
        // against system CAs. postJson overrides the 15 s read timeout.
        String pinned = fingerprint;
        if (pinned == null) {
            throw new IllegalStateException("QR certificate fingerprint missing");
        }
        FingerprintTrustManager trustManager = new FingerprintTrustManager(pinned);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
        HttpsURLConnection connection = (HttpsURLConnection) new URL(
                "https://" + address + ":" + port + path
        ).openConnection();
        connection.setSSLSocketFactory(sslContext.getSocketFactory());
        connection.setHostnameVerifier(new CertificatePinVerifier(address, pinned));
        connection.setConnectTimeout(4000);
        connection.setReadTimeout(15000);
        return connection;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        QrScanResult scanResult = null;
        // File picker result. A multi-selection comes as clip data, and a single file may come
        // only as getData.
        if (requestCode == PICK_FILES_REQUEST) {
            if (resultCode == RESULT_OK && data != null) {
                selectedFiles.clear();
                ArrayList<Uri> uris = new ArrayList<>();
                if (data.getClipData() != null) {
                    for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                        uris.add(data.getClipData().getItemAt(i).getUri());
                    }
                } else if (data.getData() != null) {
                    uris.add(data.getData());
                }
                int index = 0;
                for (Uri uri : uris) {
                    // Each URI is queried for name and size; unreadable or empty entries and any
                    // per-file exception are skipped without stopping the rest.
                    try (Cursor cursor = getContentResolver()
                            .query(uri, new String[]{"_display_name", "_size"}, null, null, null)) {
                        if (cursor == null || !cursor.moveToFirst()) continue;
                        String name = cursor.getString(0);
                        long size = cursor.getLong(1);
                        if (name == null || size <= 0L) continue;
                        // Replaces \ / : * ? " < > | with underscores and trims trailing dots and
                        // spaces, falling back to "photo" when nothing is left. Names are cut to
                        // 120 characters and trimmed again. Example: "IMG 1.jpg." becomes "IMG
                        // 1.jpg".
                        String safeName = name.replaceAll("[\\\\/:*?\"<>|]", "_").replaceAll("[. ]+$", "");
                        if (safeName.isEmpty()) safeName = "photo";
                        if (safeName.length() > 120) {
                            safeName = safeName.substring(0, 120).replaceAll("[. ]+$", "");
                        }
                        // The five-digit index counts only accepted files, so the third accepted
                        // file becomes "Selected/00003_name". Picked files carry a date of 0.
                        selectedFiles.add(new FileEntry(uri,
                                "Selected/" + String.format(Locale.ROOT, "%05d_", ++index) + safeName,
                                size, 0L));
                    } catch (Exception ignored) {
                    }
                }
                selectionText.setText("선택한 사진·동영상 " + selectedFiles.size() + "개");
                if (selectedFiles.isEmpty()) {
                    resetTransfer();
                    showStatus("사진을 선택하지 않았습니다.");
                    return;
                }
                // Clearing both folder sets makes startBackup send selectedFiles, because it uses
                // them only when excludedFolders is null.
                excludedFolders = null;
                includedFolders = null;
                if (host != null && token != null) {
                    sendSelectedButton.setText("선택한 사진 " + selectedFiles.size() + "개 전송");
                    sendSelectedButton.setVisibility(View.VISIBLE);
                    cancelButton.setVisibility(View.VISIBLE);
                    showStatus("사진 " + selectedFiles.size()
                            + "개를 선택했습니다. 아래 [전송] 버튼을 누르면 PC 백업 폴더로 보냅니다.");
                    return;
                }
                showStatus("연결이 끊겼습니다. 선택한 사진을 전송하려면 새 QR로 연결하세요.");
                return;
            }
            resetTransfer();
            showStatus("사진 선택을 취소했습니다.");
            return;
        }
        // A successful scan copies the result extras; any other result code yields a result with
        // null contents, which is handled as a cancelled scan.
        if (requestCode == QrScanBuilder.REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                String contents = data.getStringExtra("SCAN_RESULT");
                String formatName = data.getStringExtra("SCAN_RESULT_FORMAT");
                byte[] rawBytes = data.getByteArrayExtra("SCAN_RESULT_BYTES");
                int orientationExtra = data.getIntExtra("SCAN_RESULT_ORIENTATION", Integer.MIN_VALUE);
                Integer orientation = orientationExtra != Integer.MIN_VALUE ? Integer.valueOf(orientationExtra) : null;
                String errorCorrectionLevel = data.getStringExtra("SCAN_RESULT_ERROR_CORRECTION_LEVEL");
                String imagePath = data.getStringExtra("SCAN_RESULT_IMAGE_PATH");
                scanResult = new QrScanResult(contents, formatName, rawBytes, orientation, errorCorrectionLevel,
                        imagePath, data);
            } else {
                scanResult = new QrScanResult(null, null, null, null, null, null, data);
            }
        }
        // Request codes other than the picker and the scanner go to the superclass.
        if (scanResult == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        String contents = scanResult.contents;
        if (contents == null) {
            showStatus("QR 스캔을 취소했습니다.");
            return;
        }
        try {
            Uri uri = Uri.parse(contents);
            // The URI must use the expected scheme and host and v=2. The host may hold only digits
            // and dots, and the code must be exactly six digits. A missing port parses "" and
            // throws NumberFormatException. Any failure reaches the catch below with one generic
            // message.
            if (!"mybackup".equals(uri.getScheme()) || !"pair".equals(uri.getHost())
                    || !"2".equals(uri.getQueryParameter("v"))) {
                throw new IllegalArgumentException("QR 형식 오류");
            }
            String qrHost = uri.getQueryParameter("host");
            String qrCode = uri.getQueryParameter("code");
            if (qrHost == null || !qrHost.matches("[0-9.]+") || qrCode == null || !qrCode.matches("[0-9]{6}")) {
                throw new IllegalArgumentException("연결 정보 오류");
            }
            String qrPort = uri.getQueryParameter("port");
            int parsedPort = Integer.parseInt(qrPort != null ? qrPort : "");
            if (parsedPort < 1 || parsedPort > 65535) {
                throw new IllegalArgumentException("포트 오류");
            }
            String qrFingerprint = uri.getQueryParameter("fp");
            if (qrFingerprint == null || !qrFingerprint.matches("[0-9a-f]{64}")) {
                throw new IllegalArgumentException("인증서 지문 오류");
            }
            // Port and fingerprint are assigned only after every check passes, so a bad QR leaves
            // the previous values in place.
            port = parsedPort;
            fingerprint = qrFingerprint;
            hostInput.setText(qrHost);
            codeInput.setText(qrCode);
            showStatus("QR 인식 완료. PC 연결을 시작합니다...");
            // The hidden host and code inputs carry the values to listener 4 on the hidden
            // qrButton, which performClick runs at once.
            qrButton.performClick();
        } catch (Exception exception) {
            showStatus("QR 내용이 올바르지 않습니다. PC에서 새 QR을 열어 다시 스캔하세요.");
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Listener registered on the decor view's global layout, so it runs after each layout
        // pass.
        getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(new ImmersiveModeListener(this));

        ScrollView scroll = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(20), dp(12), dp(20), dp(12));
        scroll.setFillViewport(true);
        root.setBackgroundColor(Color.rgb(255, 250, 245));
        scroll.addView(root);

        TextView title = new TextView(this);
        title.setText("내 백업  ☁");
        title.setTextSize(28);
        title.setTextColor(Color.rgb(32, 42, 46));
        title.setTypeface(null, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        root.addView(title);

        TextView subtitle = new TextView(this);
        subtitle.setText("소중한 사진, 편하게 지켜요");
        subtitle.setTextSize(16);
        subtitle.setTextColor(Color.rgb(119, 106, 100));
        subtitle.setGravity(Gravity.CENTER);
        subtitle.setPadding(0, dp(4), 0, dp(8));
        root.addView(subtitle);

        TextView versionText = new TextView(this);
        versionText.setText("시험판 " + getAppVersion() + " · 저작권 안내");
        versionText.setOnClickListener(new MainClickListener(this, 6));
        versionText.setTextSize(12);
        versionText.setTextColor(0xffa49790);
        versionText.setGravity(Gravity.RIGHT);
        root.addView(versionText);

        connectionStatus = new TextView(this);
        connectionStatus.setText("●  연결 안 됨");
        connectionStatus.setTextColor(Color.rgb(195, 77, 64));
        connectionStatus.setBackground(roundedBackground(0xffffe8e2, 22));
        connectionStatus.setGravity(Gravity.CENTER);
        connectionStatus.setPadding(dp(12), dp(6), dp(12), dp(6));
        root.addView(connectionStatus);

        // Cached account values are loaded before applyAccountState(null), so the account line
        // reflects the last known state before any PC contact.
        accountLinked = getSharedPreferences("ui_preferences", MODE_PRIVATE)
                .getBoolean("account_linked", false);
        phoneAccountLinked = getSharedPreferences("ui_preferences", MODE_PRIVATE)
                .getBoolean("phone_account_linked", false);
        accountPhase = getSharedPreferences("ui_preferences", MODE_PRIVATE).getString("account_phase", "");
        trialEnd = getSharedPreferences("ui_preferences", MODE_PRIVATE)
                .getLong("account_trial_end", 0);
        paidUntil = getSharedPreferences("ui_preferences", MODE_PRIVATE)
                .getLong("account_paid_end", 0);
        accountStatus = new TextView(this);
        accountStatus.setTextSize(15);
        accountStatus.setMaxLines(2);
        accountStatus.setEllipsize(TextUtils.TruncateAt.END);
        accountStatus.setPadding(0, dp(6), 0, dp(6));
        accountStatus.setTextColor(0xff766760);
        root.addView(accountStatus);
        accountButton = new Button(this);
        accountButton.setText("계정 연결");
        styleButton(accountButton, 0xfff07824, Color.WHITE);
        root.addView(accountButton);
        accountButton.setOnClickListener(new MainClickListener(this, 7));
        applyAccountState(null);

        statusText = new TextView(this);
        statusText.setTextSize(15);
        statusText.setTextColor(Color.rgb(100, 91, 88));
        statusText.setGravity(Gravity.CENTER);
        statusText.setMaxLines(2);
        statusText.setEllipsize(TextUtils.TruncateAt.END);
        statusText.setPadding(0, dp(6), 0, dp(6));
        statusText.setText("사진 백업을 시작하려면 PC와 연결이 필요해요");
        root.addView(statusText);

        titleText = new TextView(this);
        titleText.setText("먼저 PC와 연결해 주세요");
        titleText.setTextSize(27);
        titleText.setTypeface(null, Typeface.BOLD);
        titleText.setTextColor(0xff202a2e);
        titleText.setGravity(Gravity.CENTER);
        root.addView(titleText);

        // These inputs and the QR button stay hidden; onActivityResult fills them and clicks the
        // button.
        hostInput = new EditText(this);
        hostInput.setHint("PC IPv4 주소 (예: 192.168.1.20)");
        hostInput.setSingleLine(true);
        hostInput.setVisibility(View.GONE);
        root.addView(hostInput);

        codeInput = new EditText(this);
        codeInput.setHint("PC 화면의 6자리 코드");
        codeInput.setSingleLine(true);
        codeInput.setVisibility(View.GONE);
        root.addView(codeInput);

        qrButton = new Button(this);
        qrButton.setText("QR 연결 시작");
        qrButton.setVisibility(View.GONE);
        root.addView(qrButton);

        heroImage = new ImageView(this);
        heroImage.setImageResource(DrawableIds.mybackup_hero);
        heroImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams heroParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(280));
        heroParams.bottomMargin = dp(24);
        root.addView(heroImage, heroParams);

        pcQrButton = new Button(this);
        pcQrButton.setText("PC 연결 QR 스캔");
        styleButton(pcQrButton, 0xfff07824, Color.WHITE);
        root.addView(pcQrButton);
        pcQrButton.setOnClickListener(new MainClickListener(this, 8));

        instructionsText = new TextView(this);
        instructionsText.setText("1  PC에서 내 백업을 실행하세요\n"
                + "2  PC의 연결 QR을 스캔하세요\n\n"
                + "연결되면 백업 화면으로 자동 이동합니다");
        instructionsText.setTextSize(15);
        instructionsText.setTextColor(0xff887d77);
        instructionsText.setPadding(dp(16), dp(18), dp(16), dp(18));
        instructionsText.setBackground(roundedBackground(Color.WHITE, 16));
        root.addView(instructionsText);

        installButton = new Button(this);
        installButton.setText("PC에 백업툴 설치");
        styleButton(installButton, 0xfffff0e1, 0xff94440e);
        root.addView(installButton);
        installButton.setOnClickListener(new TransferClickListener(this, installButton, 0));

        Button testButton = new Button(this);
        testButton.setText("사진·동영상 개수를 PC에 표시");
        testButton.setVisibility(View.GONE);
        root.addView(testButton);

        pcPickButton = new Button(this);
        pcPickButton.setText("PC에서 사진 선택하기     ›");
        styleButton(pcPickButton, 0xfffff3e8, 0xff424e48);
        pcPickButton.setVisibility(View.GONE);
        root.addView(pcPickButton);
        pcPickButton.setOnClickListener(new MainClickListener(this, 9));
        phonePickButton = new Button(this);
        phonePickButton.setText("핸드폰에서 사진선택     ›");
        styleButton(phonePickButton, 0xfffff0e1, 0xff94440e);
        phonePickButton.setVisibility(View.GONE);
        root.addView(phonePickButton);
        settingsButton = new Button(this);
        settingsButton.setText("전체 사진 접근 설정");
        styleButton(settingsButton, 0xfffff0e1, 0xff94440e);
        settingsButton.setVisibility(View.GONE);
        root.addView(settingsButton);
        settingsButton.setOnClickListener(new MainClickListener(this, 10));
        phonePickButton.setOnClickListener(new MainClickListener(this, 11));
        sendSelectedButton = new Button(this);
        sendSelectedButton.setText("선택한 사진 전송");
        styleButton(sendSelectedButton, 0xfff07824, Color.WHITE);
        sendSelectedButton.setVisibility(View.GONE);
        root.addView(sendSelectedButton);
        cancelButton = new Button(this);
        cancelButton.setText("선택 취소");
        styleButton(cancelButton, 0xfff3e9e2, 0xff202a2e);
        cancelButton.setVisibility(View.GONE);
        cancelButton.setOnClickListener(new MainClickListener(this, 12));
        root.addView(cancelButton);
        pauseButton = new Button(this);
        pauseButton.setText("일시정지");
        styleButton(pauseButton, 0xfff1f0ef, 0xff544c49);
        pauseButton.setVisibility(View.GONE);
        progressText = new TextView(this);
        progressText.setTextSize(15);
        progressText.setTextColor(0xff424e48);
        progressText.setGravity(Gravity.CENTER);
        progressText.setMaxLines(3);
        progressText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        root.addView(progressText);
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setVisibility(View.GONE);
        progressBar.setProgressTintList(ColorStateList.valueOf(0xfff07824));
        root.addView(progressBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(8)));
        // Pause and cancel share this row with weight 1 each and a 6 dp gap split between them;
        // retry sits outside the row on its own line.
        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams actionsParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        actionsParams.setMargins(0, dp(8), 0, dp(8));
        root.addView(actions, actionsParams);
        LinearLayout.LayoutParams half = new LinearLayout.LayoutParams(
                0, dp(48), 1f);
        half.setMargins(0, 0, dp(6), 0);
        actions.addView(pauseButton, half);
        pauseButton.setOnClickListener(new MainClickListener(this, 13));
        retryButton = new Button(this);
        retryButton.setText("백업재개");
        styleButton(retryButton, 0xffffe5d0, 0xff94440e);
        retryButton.setVisibility(View.GONE);
        root.addView(retryButton);
        retryButton.setOnClickListener(new MainClickListener(this, 0));
        cancelTransferButton = new Button(this);
        cancelTransferButton.setText("백업취소");
        styleButton(cancelTransferButton, 0xfff3e9e2, 0xff202a2e);
        cancelTransferButton.setVisibility(View.GONE);
        LinearLayout.LayoutParams halfRight = new LinearLayout.LayoutParams(
                0, dp(48), 1f);
        halfRight.setMargins(dp(6), 0, 0, 0);
        actions.addView(cancelTransferButton, halfRight);
        cancelTransferButton.setOnClickListener(new MainClickListener(this, 1));
        disconnectButton = new Button(this);
        disconnectButton.setText("연결끊기");
        styleButton(disconnectButton, 0xfff4f0ee, 0xffd2524a);
        disconnectButton.setVisibility(View.GONE);
        LinearLayout.LayoutParams disconnectParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
        disconnectParams.setMargins(0, dp(4), 0, dp(4));
        root.addView(disconnectButton, disconnectParams);
        disconnectButton.setOnClickListener(new MainClickListener(this, 2));
        sendSelectedButton.setOnClickListener(new MainClickListener(this, 3));
        selectionText = new TextView(this);
        selectionText.setTextSize(14);
        selectionText.setTextColor(0xff887d77);
        selectionText.setPadding(0, dp(24), 0, dp(24));
        selectionText.setVisibility(View.GONE);
        root.addView(selectionText);

        pickerList = new LinearLayout(this);
        pickerList.setOrientation(LinearLayout.VERTICAL);
        pickerList.setVisibility(View.GONE);
        root.addView(pickerList);
        scrollView = scroll;

        // The frame stacks the backup scroll view under the pairing panel, each filling the
        // screen. The scroll view starts hidden, so the panel is what shows first.
        FrameLayout wrapper = new FrameLayout(this);
        wrapper.addView(scroll, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        panel.setPadding(dp(22), dp(16), dp(22), dp(12));
        panel.setBackgroundColor(0xfffffaf5);

        TextView panelHeader = new TextView(this);
        panelHeader.setText("☁  내 백업");
        panelHeader.setTextSize(23);
        panelHeader.setTypeface(null, Typeface.BOLD);
        panelHeader.setTextColor(0xff202a2e);
        panelHeader.setGravity(Gravity.CENTER);
        panel.addView(panelHeader, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(38)));

        TextView panelVersionText = new TextView(this);
        panelVersionText.setText("시험판 " + getAppVersion() + " · 저작권 안내");
        panelVersionText.setOnClickListener(new MainClickListener(this, 15));
        panelVersionText.setTextSize(11);
        panelVersionText.setTextColor(0xffa49790);
        panelVersionText.setGravity(Gravity.RIGHT);
        panel.addView(panelVersionText);

        TextView panelTitle = new TextView(this);
        panelTitle.setText("먼저 PC와 연결해 주세요");
        panelTitle.setTextSize(25);
        panelTitle.setTypeface(null, Typeface.BOLD);
        panelTitle.setTextColor(0xff202a2e);
        panelTitle.setGravity(Gravity.CENTER);
        panelTitle.setPadding(0, dp(14), 0, dp(6));
        panel.addView(panelTitle);

        TextView panelSubtitle = new TextView(this);
        panelSubtitle.setText("사진 백업을 시작하려면 PC와 연결이 필요해요");
        panelSubtitle.setTextSize(13);
        panelSubtitle.setTextColor(0xff887d77);
        panelSubtitle.setGravity(Gravity.CENTER);
        panel.addView(panelSubtitle);

        ImageView phoneHero = new ImageView(this);
        phoneHero.setImageResource(DrawableIds.connection_hero);
        phoneHero.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams phoneParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
        phoneParams.topMargin = dp(8);
        phoneParams.bottomMargin = dp(8);
        panel.addView(phoneHero, phoneParams);

        TextView wifiBadge = new TextView(this);
        wifiBadge.setText("●  연결 대기 중");
        wifiBadge.setTextSize(13);
        wifiBadge.setTextColor(0xff94440e);
        wifiBadge.setGravity(Gravity.CENTER);
        wifiBadge.setBackground(roundedBackground(0xfffff0e1, 20));
        wifiBadge.setPadding(dp(16), dp(6), dp(16), dp(6));
        panel.addView(wifiBadge);

        Button scanButton = new Button(this);
        scanButton.setText("▣  PC 연결 QR 스캔");
        styleButton(scanButton, 0xfff07824, Color.WHITE);
        scanButton.setMinHeight(0);
        scanButton.setPadding(dp(8), 0, dp(8), 0);
        scanButton.setTextSize(18);
        LinearLayout.LayoutParams scanParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(56));
        scanParams.topMargin = dp(12);
        scanParams.bottomMargin = dp(12);
        panel.addView(scanButton, scanParams);
        scanButton.setOnClickListener(new MainClickListener(this, 16));

        TextView instructions = new TextView(this);
        instructions.setText("❶  PC에서 내 백업을 실행하세요\n\n❷  PC의 연결 QR을 스캔하세요");
        instructions.setTextSize(14);
        instructions.setTextColor(0xff51413c);
        instructions.setBackground(roundedBackground(Color.WHITE, 16));
        instructions.setPadding(dp(16), dp(12), dp(16), dp(12));
        panel.addView(instructions, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        hintText = new TextView(this);
        hintText.setText("연결되면 백업 화면으로 자동 이동합니다");
        hintText.setTextSize(12);
        hintText.setTextColor(0xff887d77);
        hintText.setGravity(Gravity.CENTER);
        hintText.setMaxLines(3);
        hintText.setEllipsize(TextUtils.TruncateAt.END);
        hintText.setPadding(0, dp(8), 0, dp(4));
        hintText.setVisibility(View.GONE);
        hintText.setOnClickListener(new MainClickListener(this, 17));

        Button setupButton = new Button(this);
        setupButton.setText("PC에 백업툴 설치  ›");
        styleButton(setupButton, 0xffe4f1e8, 0xff204638);
        setupButton.setTextSize(18);
        LinearLayout.LayoutParams setupParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(56));
        setupParams.topMargin = dp(12);
        panel.addView(setupButton, setupParams);
        setupButton.setOnClickListener(new MainClickListener(this, 18));
        // The listener receives the panel's header, title, instructions and both large buttons
        // with their params.
        panel.addOnLayoutChangeListener(new ResponsiveLayoutListener(this, panel, panelHeader, panelTitle,
                instructions, scanParams, scanButton, setupParams, setupButton));

        pairingPanel = panel;
        wrapper.addView(panel, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        scroll.setVisibility(View.GONE);
        setContentView(wrapper);
        // Action 1 is posted, so it runs only after the content view is attached.
        wrapper.post(new ActivityActionTask(this, 1));

        statusText.addTextChangedListener(new TextChangeWatcher(this, 0));
        qrButton.setOnClickListener(new MainClickListener(this, 4));
        // The delivery dialog reopens after recreation if it was showing, or when the launching
        // intent asks for it.
        if ((savedInstanceState != null && savedInstanceState.getBoolean("delivery_dialog"))
                || getIntent().getBooleanExtra("show_delivery", false)) {
            showDeliveryDialog();
        }
        testButton.setOnClickListener(new MainClickListener(this, 5));
    }

    @Override
    public final void onDestroy() {
        // Only a finishing activity that is still paired notifies the PC; a configuration change
        // keeps the pairing fields unannounced.
        if (isFinishing() && host != null && token != null) {
            disconnect();
        }
        keepRunning = false;
        generation++;
        // shutdownNow interrupts the single worker thread. Clearing the main handler also drops
        // the delivery dialog's updater and anything else posted to it.
        worker.shutdownNow();
        mainHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see this intent and not the one that started the
        // activity.
        setIntent(intent);
        if (intent.getBooleanExtra("show_delivery", false)) showDeliveryDialog();
    }

    @Override
    public final void onRequestPermissionsResult(
            int request,
            String[] permissions,
            int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        // After a grant, a pending folder load takes priority over a pending backup, and with
        // neither pending the connection flow resumes.
        if (request != STORAGE_PERMISSION_REQUEST) return;
        if (hasMediaPermission()) {
            if (pendingFolderLoad) {
                pendingFolderLoad = false;
                loadFolders();
                return;
            }
            if (pendingBackup) {
                pendingBackup = false;
                startBackup();
                return;
            }
            connectIfReady();
            return;
        }
        // A denial clears both pending actions before the prompt, so a later grant does not replay
        // them.
        pendingFolderLoad = false;
        pendingBackup = false;
        resetTransfer();
        statusText.setText("사진·동영상 접근 권한이 필요합니다.");
        showPermissionPrompt();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // refreshStatus limits itself to one check every 15 seconds, so frequent resumes do not
        // flood the PC.
        if (accountButton != null) refreshStatus();
        if (returningFromSettings) {
            returningFromSettings = false;
            if (settingsButton != null) {
                // The settings button stays visible only while paired and image or video access is
                // still not fully granted.
                settingsButton.setVisibility(host != null && needsMediaPermission()
                        ? View.VISIBLE : View.GONE);
            }
            if (hasMediaPermission() && host != null && token != null) {
                connectIfReady();
            }
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("delivery_dialog", deliveryDialogShown);
        super.onSaveInstanceState(outState);
    }

    /** True when only part of the photo library is accessible. */
    public final boolean needsMediaPermission() {
        // Below API 33 this is always false. On 33 and later it is true whenever image or video
        // access is not granted, including when neither is granted.
        return Build.VERSION.SDK_INT >= 33
                && (checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED);
    }

    public final String getOrCreateSecret() {
        // Kept in its own preferences file apart from "ui_preferences". A stored value is reused
        // only if it is 64 lowercase hex characters; otherwise 32 random bytes are hex-encoded,
        // stored with apply (written asynchronously) and returned.
        SharedPreferences preferences = getSharedPreferences("trusted_phone", MODE_PRIVATE);
        String stored = preferences.getString("secret", null);
        if (stored != null && stored.matches("[0-9a-f]{64}")) {
            return stored;
        }
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        StringBuilder hex = new StringBuilder(64);
        for (int i = 0; i < 32; i++) {
            hex.append(String.format(Locale.ROOT, "%02x", bytes[i] & 0xff));
        }
        String secret = hex.toString();
        preferences.edit().putString("secret", secret).apply();
        return secret;
    }

    public final JSONObject postJson(
            String address,
            int port,
            String path,
            JSONObject payload,
            String authToken
    ) {
        try {
            // Tracked paths make activeConnection point at this request, so a cancel elsewhere can
            // abort it mid-transfer. The cancelled check comes after registration, so a cancel set
            // just before the request still stops it.
            HttpsURLConnection connection = openConnection(address, port, path);
            // File requests keep their connection so a cancel can abort them.
            boolean trackActive = path.equals("/file/plan")
                    || path.equals("/file/begin")
                    || path.equals("/file/commit")
                    || path.equals("/file/finish");
            if (trackActive) {
                activeConnection = connection;
            }
            try {
                if (trackActive && cancelled) {
                    throw new PairingException();
                }
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(4000);
                // Read timeouts: 1,800,000 ms (30 minutes) for "/file/finish", 5 s for
                // "/file/stop" and 120 s for the rest; the connect timeout stays 4 s.
                connection.setReadTimeout("/file/finish".equals(path)
                        ? 1_800_000
                        : "/file/stop".equals(path) ? 5_000 : 120_000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                if (authToken != null) {
                    connection.setRequestProperty("Authorization", "Bearer " + authToken);
                }
                // Payload as UTF-8 JSON; a null authToken sends no Authorization header.
                byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body);
                }
                if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                    // For /pair, the first read of up to 1024 bytes of the error body is checked
                    // for two statuses that get their own messages, and keeps its "error" field.
                    String message = "";
                    if ("/pair".equals(path) && connection.getErrorStream() != null) {
                        byte[] response = new byte[1024];
                        int read = connection.getErrorStream().read(response);
                        if (read > 0) {
                            JSONObject json = new JSONObject(new String(response, 0, read, StandardCharsets.UTF_8));
                            String status = json.optString("status");
                            if ("different_phone".equals(status)) {
                                throw new IllegalStateException("다른 휴대폰이 등록되어 있습니다. PC의 QR 창에서 [새 휴대폰 연결 허용]을 누르세요.");
                            }
                            if ("already_paired".equals(status)) {
                                throw new IllegalStateException("이미 연결된 휴대폰이 있습니다. PC에서 연결을 끊고 다시 QR을 여세요.");
                            }
                            message = json.optString("error", "");
                        }
                    }
                    // Other paths, and /pair responses without an "error" field, read up to about
                    // 2048 bytes of the error body in 256-byte steps. An unparsable body leaves
                    // the message empty.
                    if (message.isEmpty() && connection.getErrorStream() != null) {
                        InputStream stream = connection.getErrorStream();
                        try {
                            ByteArrayOutputStream output = new ByteArrayOutputStream();
                            byte[] buffer = new byte[256];
                            int read;
                            while (output.size() < 2048
                                    && (read = stream.read(buffer)) != -1) {
                                output.write(buffer, 0, read);
                            }
                            message = new JSONObject(new String(
                                    output.toByteArray(),
                                    StandardCharsets.UTF_8)).optString("error", "");
                        } catch (Exception exception) {
                            message = "";
                        }
                        try {
                            stream.close();
                        } catch (Exception ignored) {
                        }
                    }
                    // Message format: "PC response 409 /pair: <error>", with the colon part
                    // omitted when no error text was found.
                    throw new IllegalStateException(
                            "PC response " + connection.getResponseCode() + " " + path
                                    + (message.isEmpty() ? "" : ": " + message));
                }
                // On success the 200 body is read from the normal input stream, before finally
                // disconnects the connection.
                return readJson(connection);
            } finally {
                if (activeConnection == connection) {
                    activeConnection = null;
                }
                connection.disconnect();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final JSONObject uploadChunk(String address, int port, String uploadId, long offset, byte[] buffer,
            int length) throws PairingException, IOException, KeyManagementException, NoSuchAlgorithmException,
            JSONException {
        // Upload id and offset travel as query parameters, and the offset lets the PC reject
        // chunks at the wrong position.
        HttpsURLConnection connection = openConnection(address, port,
                "/file/chunk?id=" + uploadId + "&offset=" + offset);
        // Registered before the cancel check, like the tracked paths in postJson, so a cancel can
        // abort the open chunk request.
        activeConnection = connection;
        try {
            if (cancelled) {
                throw new PairingException();
            }
            connection.setRequestMethod("PUT");
            connection.setDoOutput(true);
            // Fixed-length streaming sends exactly length bytes without buffering the whole body
            // in memory.
            connection.setFixedLengthStreamingMode(length);
            connection.setRequestProperty("Authorization", "Bearer " + token);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(buffer, 0, length);
            }
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpsURLConnection.HTTP_OK) {
                // Only the first read of up to 256 bytes of a 400 body is parsed. "wrong_offset"
                // becomes a SocketException, an IOException type, and not an IllegalStateException
                // like other errors. A 400 with no readable body falls through to the generic
                // message.
                if (responseCode == 400 && connection.getErrorStream() != null) {
                    byte[] response = new byte[256];
                    int read = connection.getErrorStream().read(response);
                    if (read > 0) {
                        String error = new JSONObject(new String(response, 0, read, StandardCharsets.UTF_8))
                                .optString("error", "unknown");
                        if ("wrong_offset".equals(error)) {
                            throw new SocketException("전송 응답 누락 · 이어받기 위치 확인");
                        }
                        throw new IllegalStateException("PC 전송 거부 400: " + error);
                    }
                }
                throw new IllegalStateException("PC 전송 거부 " + responseCode);
            }
            return readJson(connection);
        } finally {
            if (activeConnection == connection) {
                activeConnection = null;
            }
            connection.disconnect();
        }
    }

    /** Re-checks the account with the PC at most every 15 seconds. */
    public final void refreshStatus() {
        // lastStatusRefresh is written before the thread starts, so repeated calls within the 15 s
        // window are skipped. Host, token and port are copied so the check keeps its values if
        // disconnect clears the fields.
        if (host != null && token != null && System.currentTimeMillis() - lastStatusRefresh >= 15000L) {
            lastStatusRefresh = System.currentTimeMillis();
            String currentHost = host;
            String currentToken = token;
            int currentPort = port;
            runOnUiThread(new ActivityActionTask(this, 7));
            new Thread(new AccountCheckTask(this, currentHost, currentPort, currentToken, 0)).start();
        }
    }

    public final void resetTransfer() {
        // Cleared at once so a new loadFolders call is allowed even before the queued actions run.
        folderLoading = false;
        runOnUiThread(new ActivityActionTask(this, 5));
        new Thread(new ActivityActionTask(this, 6)).start();
    }

    public final void updateAccountButton() {
        if (accountButton == null) return;
        accountButton.setVisibility(View.VISIBLE);
        // Label choice: unlinked accounts get the link text whatever the phase; otherwise
        // accountState picks subscribed, expired or the free-use label.
        String state = accountState();
        accountButton.setText(!accountLinked ? "계정연결"
                : "subscribed".equals(state) ? "구독사용기간"
                : "expired".equals(state) ? "구독하기" : "무료 이용 안내");
    }

    public final void requestMediaPermissions() {
        // Recorded before the request. showPermissionPrompt uses it to tell a first request from
        // a permanent denial.
        getSharedPreferences("ui_preferences", MODE_PRIVATE).edit()
                .putBoolean("media_permission_requested", true).apply();
        int sdk = Build.VERSION.SDK_INT;
        // Each API level asks for a different set: on 34 and later partial selection is included,
        // on 33 images and video, and below that the storage read permission. All use the same
        // request code.
        if (sdk >= 34) {
            requestPermissions(new String[]{Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO,
                    Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED}, STORAGE_PERMISSION_REQUEST);
            return;
        }
        if (sdk >= 33) {
            requestPermissions(new String[]{Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO}, STORAGE_PERMISSION_REQUEST);
            return;
        }
        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, STORAGE_PERMISSION_REQUEST);
    }

    public final void requestPhonePick(String source, boolean openPc) {
        // Both pick buttons are disabled before the request thread starts; nothing here enables
        // them again.
        if (!ensurePairingReady()) return;
        pcPickButton.setEnabled(false);
        phonePickButton.setEnabled(false);
        showStatus(source.equals("pc") ? "PC에서 사진 선택창을 열고 있습니다."
                : "휴대폰 사진을 준비하고 있습니다.");
        new Thread(new SelectionRequestTask(this, source, openPc)).start();
    }

    public final boolean ensurePairingReady() {
        // Shows a dialog when not paired, so it must run on the UI thread.
        if (connected && host != null && token != null) return true;
        statusText.setText("먼저 PC와 연결해 주세요.");
        new StyledDialogBuilder(this, this)
                .setTitle("PC 연결")
                .setMessage("먼저 PC와 연결해 주세요.")
                .setPositiveButton("확인", null)
                .show();
        return false;
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        // Generics are erased, so the cast does nothing at runtime and the original throwable is
        // thrown as is. The RuntimeException return type only lets callers write "throw
        // sneakyThrow(...)".
        throw (E) thrown;
    }
}
