/*
 * Carries out one deferred action, picked by kind. Kind 0 returns a decoded barcode, optionally
 * with a saved frame image, as the activity result and ends scanning. Kind 1 uploads catalog
 * entries for the selected paths in size-limited batches, and kind 2 builds the full-screen photo
 * picker dialog. Kinds 3, 4 and 5 refresh the selection, folder checkbox and progress views, kind
 * 6 starts or defers a backup, and any other kind sets a bitmap on an ImageView. Receiver and
 * argument are cast to the types each case needs, so whoever creates the task must pair them with
 * the right kind.
 */
package app.pairing.transfer;

import app.pairing.ui.CheckedSetListener;
import app.pairing.ui.ConfirmSelectionListener;
import app.pairing.ui.DialogDismissListener;
import app.pairing.ui.FolderPickerDialogListener;
import app.pairing.ui.IndexStepListener;
import app.pairing.ui.PickerButtonListener;
import app.pairing.ui.PageGridRenderer;
import app.pairing.ui.SelectionToggleListener;
import app.pairing.ui.SpinnerSelectionListener;
import app.pairing.ui.FileEntry;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.YuvImage;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belbetix.pairing.MainActivity;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/** Runs one of several deferred actions, chosen by {@code kind}, on the two captured objects. */
public final class ScanResultTask implements Runnable {
    /**
     * Fixed at construction; it decides which casts run applies to receiver and argument.
     */
    public final int kind;
    public final Object receiver;
    public final Object argument;

    public ScanResultTask(Object receiver, Object argument, int kind) {
        this.kind = kind;
        this.receiver = receiver;
        this.argument = argument;
    }

    @Override
    public final void run() {
        // Only case 0 assigns this; it stays null unless a frame image was written, and then no
        // image path extra is added.
        String absolutePath = null;
        switch (this.kind) {
            case 0:
                // The controller is reached through the listener's controller field, and the
                // argument must be a ScanResult.
                ScanController controller = (ScanController) ((ScanStateListener) this.receiver).controller;
                ScanResult scanResult = (ScanResult) this.argument;
                // When saveImageFile is false, no file is written and the intent carries no image
                // path.
                if (controller.saveImageFile) {
                    SourceFrame frame = scanResult.frame;
                    RawImage image = frame.image;
                    // Wraps the raw frame bytes in the frame's format; null strides let YuvImage
                    // compute the row strides from width and format.
                    YuvImage yuvImage = new YuvImage(image.data, frame.format, image.width, image.height, null);
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    // The whole frame is compressed to JPEG at quality 90, then decoded back with
                    // inSampleSize 2, which halves width and height: a 1280×720 frame becomes a
                    // 640×360 bitmap.
                    yuvImage.compressToJpeg(new Rect(0, 0, image.width, image.height), 90, byteArrayOutputStream);
                    byte[] byteArray = byteArrayOutputStream.toByteArray();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 2;
                    Bitmap bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, options);
                    // A non-zero rotation turns the bitmap by that many degrees; for 90 or 270 the
                    // sides swap, so 640×360 becomes 360×640.
                    int rotation = frame.rotation;
                    if (rotation != 0) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(rotation);
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
                    }
                    try {
                        // The file goes in the app cache directory with a generated name between
                        // the prefix and the .jpg suffix, and is written at JPEG quality 100.
                        File tempFile = File.createTempFile("barcodeimage", ".jpg", controller.activity.getCacheDir());
                        FileOutputStream fileOutputStream = new FileOutputStream(tempFile);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                        fileOutputStream.close();
                        absolutePath = tempFile.getAbsolutePath();
                    } catch (IOException e) {
                        Log.w("ScanResultTask", "Unable to create temporary file and store bitmap! " + e);
                    }
                }
                // The action string and extra names follow the ZXing scan intent keys.
                Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                Result result = scanResult.result;
                intent.putExtra("SCAN_RESULT", result.getText());
                intent.putExtra("SCAN_RESULT_FORMAT", result.getBarcodeFormat().toString());
                byte[] rawBytes = result.getRawBytes();
                if (rawBytes != null && rawBytes.length > 0) {
                    intent.putExtra("SCAN_RESULT_BYTES", rawBytes);
                }
                Map metadata = result.getResultMetadata();
                if (metadata != null) {
                    // Each metadata extra is added only when its key has a value; the UPC/EAN
                    // extension is stored as its string form and the orientation as an int.
                    ResultMetadataType extensionKey = ResultMetadataType.UPC_EAN_EXTENSION;
                    if (metadata.containsKey(extensionKey)) {
                        intent.putExtra("SCAN_RESULT_UPC_EAN_EXTENSION", metadata.get(extensionKey).toString());
                    }
                    Number orientation = (Number) metadata.get(ResultMetadataType.ORIENTATION);
                    if (orientation != null) {
                        intent.putExtra("SCAN_RESULT_ORIENTATION", orientation.intValue());
                    }
                    String errorLevel = (String) metadata.get(ResultMetadataType.ERROR_CORRECTION_LEVEL);
                    if (errorLevel != null) {
                        intent.putExtra("SCAN_RESULT_ERROR_CORRECTION_LEVEL", errorLevel);
                    }
                    Iterable<byte[]> segments = (Iterable) metadata.get(ResultMetadataType.BYTE_SEGMENTS);
                    if (segments != null) {
                        // Each segment gets its own numbered extra starting at 0: two segments
                        // become SCAN_RESULT_BYTE_SEGMENTS_0 and SCAN_RESULT_BYTE_SEGMENTS_1.
                        int segmentIndex = 0;
                        for (byte[] segment : segments) {
                            intent.putExtra("SCAN_RESULT_BYTE_SEGMENTS_" + segmentIndex, segment);
                            segmentIndex++;
                        }
                    }
                }
                if (absolutePath != null) {
                    intent.putExtra("SCAN_RESULT_IMAGE_PATH", absolutePath);
                }
                // The result is set before endScanning, which may finish the activity at once, so
                // the result is in place when the activity finishes.
                controller.activity.setResult(Activity.RESULT_OK, intent);
                controller.endScanning();
                return;
            case 1:
                MainActivity mainActivity = (MainActivity) this.receiver;
                HashSet selectedPaths = (LinkedHashSet) this.argument;
                try {
                    JSONArray batch = new JSONArray();
                    // Entries are indexed by path first, so each selected path needs one lookup;
                    // if two catalog entries share a path, the later one replaces the earlier.
                    HashMap entriesByPath = new HashMap();
                    Iterator entryIterator = mainActivity.catalogItems.iterator();
                    while (entryIterator.hasNext()) {
                        FileEntry entry = (FileEntry) entryIterator.next();
                        entriesByPath.put(entry.path, entry);
                    }
                    // Selected paths are visited in the set's iteration order, which for a
                    // LinkedHashSet is insertion order; paths with no catalog entry are skipped.
                    Iterator pathIterator = selectedPaths.iterator();
                    while (pathIterator.hasNext()) {
                        FileEntry selectedEntry = (FileEntry) entriesByPath.get((String) pathIterator.next());
                        if (selectedEntry != null) {
                            String path = selectedEntry.path;
                            long size = selectedEntry.size;
                            long date = selectedEntry.dateModified;
                            JSONObject item = new JSONObject().put("path", path).put("size", size).put("date", date).put("thumb", mainActivity.thumbnailBase64(selectedEntry.uri, date, size));
                            // Sends the current batch first when adding this item would make it larger than 58000 bytes.
                            if (batch.length() > 0 && new JSONArray(batch.toString()).put(item).toString().getBytes(StandardCharsets.UTF_8).length > 58000) {
                                // The size is measured on a serialized copy with the new item
                                // added, so batch itself is untouched when the limit would be
                                // passed. Because batch must be non-empty, a single item above
                                // 58000 bytes still goes out alone in its own batch.
                                mainActivity.postJson(mainActivity.host, mainActivity.port, "/catalog", new JSONObject().put("items", batch).put("update", true), mainActivity.token);
                                // A fresh array starts the next batch, and the item that did not
                                // fit becomes its first element.
                                batch = new JSONArray();
                            }
                            batch.put(item);
                        }
                    }
                    // Sends the remainder; when no selected path matched an entry, nothing is
                    // posted at all.
                    if (batch.length() > 0) {
                        mainActivity.postJson(mainActivity.host, mainActivity.port, "/catalog", new JSONObject().put("items", batch).put("update", true), mainActivity.token);
                    }
                } catch (Exception error) {
                    mainActivity.showStatus("미리보기 로딩 실패: " + error.getClass().getSimpleName() + " · 원본 선택과 백업은 가능합니다.");
                }
                return;
            case 2:
                MainActivity pickerActivity = (MainActivity) this.receiver;
                ArrayList entries = (ArrayList) this.argument;
                // Without a connection no dialog is built; folderLoading is reset and a status
                // asking to connect to the PC is shown.
                if (!pickerActivity.connected) {
                    pickerActivity.folderLoading = false;
                    pickerActivity.showStatus("PC와 연결해 주세요.");
                } else {
                    Dialog dialog = new Dialog(pickerActivity);
                    // The dialog is kept on the activity, and selectionLoaded is cleared before
                    // any view exists.
                    pickerActivity.setupDialog = dialog;
                    pickerActivity.selectionLoaded = false;
                    dialog.setOnDismissListener(new DialogDismissListener(pickerActivity, 0));
                    LinearLayout rootLayout = new LinearLayout(pickerActivity);
                    rootLayout.setOrientation(LinearLayout.VERTICAL);
                    rootLayout.setPadding(pickerActivity.dp(16), pickerActivity.dp(28), pickerActivity.dp(16), pickerActivity.dp(12));
                    rootLayout.setBackgroundColor(0xfffffaf5);
                    // The header row puts a fixed 118×48 dp back button beside a title that takes
                    // the remaining width by weight 1.
                    LinearLayout headerLayout = new LinearLayout(pickerActivity);
                    headerLayout.setGravity(Gravity.CENTER_VERTICAL);
                    Button backButton = new Button(pickerActivity);
                    backButton.setText("← 뒤로가기");
                    backButton.setAllCaps(false);
                    pickerActivity.styleButton(backButton, 0xfff3e9e2, 0xff202a2e);
                    backButton.setOnClickListener(new PickerButtonListener(pickerActivity, dialog, 0));
                    headerLayout.addView(backButton, new LinearLayout.LayoutParams(pickerActivity.dp(118), pickerActivity.dp(48)));
                    TextView titleView = new TextView(pickerActivity);
                    titleView.setText("사진 선택 · ".concat(pickerActivity.getAppVersion()));
                    titleView.setTextSize(28.0f);
                    titleView.setTypeface(null, Typeface.BOLD);
                    titleView.setTextColor(0xff202a2e);
                    titleView.setGravity(Gravity.CENTER_VERTICAL);
                    LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, pickerActivity.dp(48), 1.0f);
                    titleParams.leftMargin = pickerActivity.dp(12);
                    headerLayout.addView(titleView, titleParams);
                    rootLayout.addView(headerLayout);
                    TextView hintView = new TextView(pickerActivity);
                    hintView.setText("폴더를 고르고 백업할 사진을 선택하세요".concat(pickerActivity.needsMediaPermission() ? " · 허용된 사진만 표시" : ""));
                    hintView.setTextSize(14.0f);
                    hintView.setTextColor(0xff887d77);
                    rootLayout.addView(hintView);
                    // The permission button appears only under the same needsMediaPermission check
                    // that extends the hint text.
                    if (pickerActivity.needsMediaPermission()) {
                        Button permissionButton = new Button(pickerActivity);
                        permissionButton.setText("모든 사진 접근 허용하기 · 현재는 일부만 표시");
                        permissionButton.setAllCaps(false);
                        pickerActivity.styleButton(permissionButton, 0xfffff0e1, 0xff94440e);
                        permissionButton.setOnClickListener(new PickerButtonListener(pickerActivity, dialog, 1));
                        rootLayout.addView(permissionButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pickerActivity.dp(50)));
                    }
                    // The TreeSet drops duplicate folder keys and sorts them, which fixes the
                    // order of folders and of their labels.
                    TreeSet folderSet = new TreeSet();
                    Iterator folderEntryIterator = entries.iterator();
                    while (folderEntryIterator.hasNext()) {
                        FileEntry folderEntry = (FileEntry) folderEntryIterator.next();
                        // The key keeps the trailing slash, so "DCIM/Camera/a.jpg" gives
                        // "DCIM/Camera/". Paths without a slash share the "기타" key.
                        int lastIndexOf = folderEntry.path.lastIndexOf('/');
                        folderSet.add(lastIndexOf < 0 ? "기타" : folderEntry.path.substring(0, lastIndexOf + 1));
                    }
                    ArrayList folders = new ArrayList(folderSet);
                    ArrayList folderLabels = new ArrayList();
                    // Label 0 is the all-folders entry with the total count, so label positions
                    // run one ahead of folders: label i+1 belongs to folders.get(i).
                    folderLabels.add("전체 폴더 · " + entries.size() + "개");
                    Iterator folderIterator = folders.iterator();
                    while (folderIterator.hasNext()) {
                        String folder = (String) folderIterator.next();
                        int count = 0;
                        Iterator countIterator = entries.iterator();
                        while (countIterator.hasNext()) {
                            // This is a prefix match, so a folder's count includes its subfolders:
                            // "DCIM/" also counts "DCIM/Camera/a.jpg"; "기타" counts the paths
                            // without a slash. The loop scans every entry once per folder.
                            String countPath = ((FileEntry) countIterator.next()).path;
                            if (folder.equals("기타") ? countPath.indexOf('/') < 0 : countPath.startsWith(folder)) {
                                count++;
                            }
                        }
                        // For entries DCIM/a.jpg, DCIM/Camera/b.jpg and c.jpg, the labels are the
                        // 3개 total, then DCIM/ · 2개, DCIM/Camera/ · 1개 and 기타 · 1개; Hangul sorts
                        // after ASCII in the TreeSet.
                        folderLabels.add(folder + " · " + count + "개");
                    }
                    // A one-element array holds the spinner position, so one mutable slot can be
                    // handed to the listener attached below.
                    int[] selectedPosition = new int[1];
                    Spinner spinner = new Spinner(pickerActivity);
                    spinner.setAdapter(new ArrayAdapter(pickerActivity, android.R.layout.simple_spinner_dropdown_item, folderLabels));
                    // The spinner stays hidden; the folder button shows the current label with a
                    // drop-down mark and is given the spinner, both lists and itself.
                    spinner.setVisibility(View.GONE);
                    rootLayout.addView(spinner);
                    Button folderButton = new Button(pickerActivity);
                    folderButton.setText(((String) folderLabels.get(0)) + "  ⌄");
                    pickerActivity.styleButton(folderButton, 0xfffff0e1, 0xff51413c);
                    rootLayout.addView(folderButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pickerActivity.dp(52)));
                    folderButton.setOnClickListener(new FolderPickerDialogListener(pickerActivity, folderLabels, folders, spinner, folderButton));
                    ScrollView scrollView = new ScrollView(pickerActivity);
                    GridLayout gridLayout = new GridLayout(pickerActivity);
                    // Thumbnails are laid out three per row, and the grid sits in a ScrollView
                    // that gets all remaining height by weight 1.
                    gridLayout.setColumnCount(3);
                    scrollView.addView(gridLayout);
                    rootLayout.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
                    Button selectAllButton = new Button(pickerActivity);
                    selectAllButton.setText("현재 페이지 전체선택");
                    pickerActivity.styleButton(selectAllButton, 0xffffe5d0, 0xff94440e);
                    rootLayout.addView(selectAllButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pickerActivity.dp(48)));
                    // The paging buttons split the row equally by weight, with mirrored margins.
                    LinearLayout pagingLayout = new LinearLayout(pickerActivity);
                    Button previousButton = new Button(pickerActivity);
                    previousButton.setText("‹ 이전 사진 60개");
                    previousButton.setAllCaps(false);
                    Button nextButton = new Button(pickerActivity);
                    nextButton.setText("다음 사진 60개 ›");
                    nextButton.setAllCaps(false);
                    LinearLayout.LayoutParams previousParams = new LinearLayout.LayoutParams(0, pickerActivity.dp(48), 1.0f);
                    previousParams.setMargins(pickerActivity.dp(2), pickerActivity.dp(3), pickerActivity.dp(6), pickerActivity.dp(4));
                    pagingLayout.addView(previousButton, previousParams);
                    LinearLayout.LayoutParams nextParams = new LinearLayout.LayoutParams(0, pickerActivity.dp(48), 1.0f);
                    nextParams.setMargins(pickerActivity.dp(6), pickerActivity.dp(3), pickerActivity.dp(2), pickerActivity.dp(4));
                    pagingLayout.addView(nextButton, nextParams);
                    rootLayout.addView(pagingLayout);
                    TextView pageInfoView = new TextView(pickerActivity);
                    pageInfoView.setTextSize(16.0f);
                    pageInfoView.setTextColor(0xff94440e);
                    pageInfoView.setPadding(0, pickerActivity.dp(8), 0, pickerActivity.dp(8));
                    rootLayout.addView(pageInfoView);
                    LinearLayout actionLayout = new LinearLayout(pickerActivity);
                    actionLayout.setPadding(0, pickerActivity.dp(3), 0, pickerActivity.dp(6));
                    Button albumButton = new Button(pickerActivity);
                    albumButton.setText("사진첩으로 선택");
                    pickerActivity.styleCompactButton(albumButton);
                    albumButton.setAllCaps(false);
                    albumButton.setOnClickListener(new PickerButtonListener(pickerActivity, dialog, 2));
                    LinearLayout.LayoutParams albumParams = new LinearLayout.LayoutParams(0, pickerActivity.dp(58), 1.0f);
                    albumParams.setMargins(pickerActivity.dp(3), 0, pickerActivity.dp(6), 0);
                    actionLayout.addView(albumButton, albumParams);
                    Button sendButton = new Button(pickerActivity);
                    sendButton.setText("선택 후 전송");
                    pickerActivity.styleCompactButton(sendButton);
                    LinearLayout.LayoutParams sendParams = new LinearLayout.LayoutParams(0, pickerActivity.dp(58), 1.0f);
                    sendParams.setMargins(pickerActivity.dp(6), 0, pickerActivity.dp(3), 0);
                    actionLayout.addView(sendButton, sendParams);
                    rootLayout.addView(actionLayout);
                    // A new, empty selection is made each time the picker is built, so earlier
                    // picks are not carried over.
                    HashSet selection = new HashSet();
                    ArrayList pageItems = new ArrayList();
                    // pageIndex, selection and pageItems are shared mutable state: the same
                    // objects go to the renderer and to the select-all, paging, spinner and send
                    // listeners.
                    int[] pageIndex = {0};
                    PageGridRenderer pageGridRenderer = new PageGridRenderer(pickerActivity, gridLayout, spinner, folders, entries, pageIndex, previousButton, nextButton, pageInfoView, selection, pageItems, selectAllButton);
                    selectAllButton.setOnClickListener(new SelectionToggleListener(selection, pageItems, pageGridRenderer, 0));
                    previousButton.setOnClickListener(new IndexStepListener(pageIndex, pageGridRenderer, scrollView, 0));
                    nextButton.setOnClickListener(new IndexStepListener(pageIndex, pageGridRenderer, scrollView, 1));
                    // The position is stored before the spinner listener is attached, so the
                    // shared slot starts at the spinner's actual position.
                    selectedPosition[0] = spinner.getSelectedItemPosition();
                    spinner.setOnItemSelectedListener(new SpinnerSelectionListener(selectedPosition, selection, pageIndex, pageGridRenderer));
                    sendButton.setOnClickListener(new ConfirmSelectionListener(pickerActivity, selection, entries, dialog));
                    // disableSounds is given the decor view of the shown dialog, and setLayout
                    // makes the window full screen only after show.
                    dialog.setContentView(rootLayout);
                    dialog.show();
                    MainActivity.disableSounds(dialog.getWindow().getDecorView());
                    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    // The renderer is run once directly, after every view and listener is in
                    // place.
                    pageGridRenderer.run();
                }
                return;
            // The StringBuilder is turned into a String only here, when it is copied into
            // selectionText.
            case 3:
                ((MainActivity) this.receiver).selectionText.setText(((StringBuilder) this.argument).toString());
                return;
            case 4:
                MainActivity folderActivity = (MainActivity) this.receiver;
                // Old rows are removed before the list is rebuilt, so each call replaces the list
                // instead of adding to it.
                folderActivity.pickerList.removeAllViews();
                folderActivity.folderListShown = true;
                HashSet folderNames = folderActivity.checkedFolders;
                // checkedFolders is refilled with exactly the folder names shown, and every checkbox
                // starts checked.
                folderNames.clear();
                TreeMap folderCounts = (TreeMap) this.argument;
                // TreeMap keys come in sorted order, so the checkboxes appear in that order, each
                // labelled with its count.
                for (String folderName : (Set<String>) folderCounts.keySet()) {
                    folderNames.add(folderName);
                    CheckBox checkBox = new CheckBox(folderActivity);
                    checkBox.setText(folderName + " · " + folderCounts.get(folderName) + "개");
                    checkBox.setChecked(true);
                    // Each checkbox listener gets the activity and its own folder name.
                    checkBox.setOnCheckedChangeListener(new CheckedSetListener(folderActivity, folderName));
                    folderActivity.pickerList.addView(checkBox);
                }
                return;
            // Shows the file being checked and its size in MB of 1048576 bytes, to one decimal:
            // 3145728 bytes reads 3.0 MB, and Locale.KOREA keeps a dot as the decimal mark.
            case 5:
                FileEntry scannedEntry = (FileEntry) this.argument;
                ((MainActivity) this.receiver).progressText.setText("파일 검사 중 · " + scannedEntry.path + "\n" + String.format(Locale.KOREA, "%.1f MB", scannedEntry.size / 1048576.0d));
                return;
            case 6:
                MainActivity backupActivity = (MainActivity) this.receiver;
                HashSet selectedPhotos = (HashSet) this.argument;
                // A running backup is checked first, then an empty selection; only when both
                // checks pass is any state changed.
                if (backupActivity.running) {
                    backupActivity.showStatus("백업이 이미 진행 중입니다.");
                } else if (selectedPhotos.isEmpty()) {
                    backupActivity.showStatus("PC에서 사진을 하나 이상 선택하세요.");
                } else {
                    // The selected set itself is stored as excludedFolders, and includedFolders is
                    // cleared.
                    backupActivity.excludedFolders = selectedPhotos;
                    backupActivity.includedFolders = null;
                    // Without media permission, the backup is marked pending and a permission
                    // request is made instead of starting now.
                    if (backupActivity.hasMediaPermission()) {
                        backupActivity.startBackup();
                    } else {
                        backupActivity.pendingBackup = true;
                        backupActivity.requestMediaPermissions();
                    }
                }
                return;
            // Any kind other than 0 to 6 ends here, casting receiver to ImageView and argument to
            // Bitmap.
            default:
                ((ImageView) this.receiver).setImageBitmap((Bitmap) this.argument);
                return;
        }
    }
}
