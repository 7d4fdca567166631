package com.belbetix.pairing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J7 back up what the phone picks: the picker dialog and the system photo picker. */
@RunWith(RobolectricTestRunner.class)
public class PhonePickTest {
    AppDriver app;

    @Before
    public void pair() throws Exception {
        // Every test starts paired for backup, and each test opens the picker itself.
        app = new AppDriver(true);
        app.pairForBackup();
    }

    @After
    public void close() {
        app.close();
    }

    /** Taps the phone pick button and returns the picker dialog's root view. */
    View openPicker() {
        // The pick button only becomes enabled after pairing, so the test waits for that before
        // tapping.
        AppDriver.waitFor("pick button", () -> app.activity.phonePickButton.isEnabled());
        app.tap("핸드폰에서 사진선택     ›");
        AppDriver.waitFor("picker", () -> app.activity.setupDialog != null && app.activity.setupDialog.isShowing());
        return app.activity.setupDialog.getWindow().getDecorView();
    }

    /**
     * Depth-first search: returns the view itself if it has the type, otherwise the first match
     * among its descendants in child order, or null if there is none.
     */
    static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    void assertBackedUp(String source, String target) throws Exception {
        // Waits for both the target file and the end of the run, so the comparison does not catch
        // a file that is still being written.
        AppDriver.waitFor("backup of " + target, () -> new File(app.backups, target).isFile() && !app.activity.running);
        assertArrayEquals(Files.readAllBytes(new File(app.photos, source).toPath()),
                Files.readAllBytes(new File(app.backups, target).toPath()));
    }

    @Test
    public void folderDialogSearchAndPageSelectionBackUpTheChosenFolder() throws Exception {
        View picker = openPicker();
        // The first /selection call, made as the picker opens, names the phone as owner.
        assertEquals("phone", app.pc.calls("/selection").get(0).body.getString("owner"));
        // The fixture holds four media files, so the picker starts with 0 selected, 4 shown and
        // page 1 of 1.
        assertTrue(AppDriver.texts(picker).contains("0개 선택 · 4개 표시 · 1/1쪽"));
        AppDriver.tap(picker, "전체 폴더 · 4개  ⌄");
        View folders = app.activity.activeDialog.getWindow().getDecorView();
        assertTrue(AppDriver.texts(folders).contains("Camera"));
        // Typing "screen" filters the folder list: Screenshots stays and Camera goes.
        first(folders, EditText.class).setText("screen");
        assertFalse(AppDriver.texts(folders).contains("Camera"));
        ((View) AppDriver.find(folders, "Screenshots").get(0).getParent().getParent()).performClick();
        AppDriver.tap(folders, "이 폴더 보기");
        assertFalse(app.activity.activeDialog.isShowing());
        // The chosen folder narrows the picker to its single file, and the heading shows that
        // folder's path.
        assertTrue(AppDriver.texts(picker).contains("Pictures/Screenshots/ · 1개  ⌄"));
        assertTrue(AppDriver.texts(picker).contains("0개 선택 · 1개 표시 · 1/1쪽"));
        AppDriver.tap(picker, "현재 페이지 전체선택");
        assertTrue(AppDriver.texts(picker).contains("1개 선택 · 1개 표시 · 1/1쪽"));
        AppDriver.tap(picker, "선택 후 전송");
        assertBackedUp("Pictures/Screenshots/shot.png", "Pictures/Screenshots/shot.png");
    }

    @Test
    public void gridShowsSixtyLargestFirstPerPageAndSendsTheTappedCard() throws Exception {
        // Adds 62 files, p00 to p61, each given 1000 + i as its size argument. With the four
        // fixture files that makes 66 in all: 60 on page one and 6 on page two.
        for (int i = 0; i < 62; i++) app.sample(String.format("DCIM/Many/p%02d.jpg", i), 1000 + i);
        View picker = openPicker();
        assertTrue(AppDriver.texts(picker).contains("0개 선택 · 66개 표시 · 1/2쪽"));
        GridLayout grid = first(picker, GridLayout.class);
        // The same GridLayout is refilled per page, holding 60 cards here and 6 after paging.
        assertEquals(60, grid.getChildCount());
        assertFalse(AppDriver.find(picker, "‹ 이전 사진 60개").get(0).isEnabled());
        AppDriver.tap(picker, "다음 사진 60개 ›");
        assertTrue(AppDriver.texts(picker).contains("0개 선택 · 66개 표시 · 2/2쪽"));
        assertEquals(6, grid.getChildCount());
        // Largest first puts p00, with the smallest value of 1000, on the last card, index 5 of
        // page two; the backup check confirms that.
        grid.getChildAt(5).performClick();
        assertTrue(AppDriver.texts(picker).contains("1개 선택 · 66개 표시"));
        AppDriver.tap(picker, "선택 후 전송");
        assertBackedUp("DCIM/Many/p00.jpg", "DCIM/Many/p00.jpg");
    }

    @Test
    public void sendingNothingKeepsThePickerAndClosingItReleasesTheSelection() throws Exception {
        View picker = openPicker();
        // With nothing chosen, sending only sets a status and keeps the picker open.
        AppDriver.tap(picker, "선택 후 전송");
        assertEquals("사진을 하나 이상 선택하세요.", app.activity.statusText.getText().toString());
        assertTrue(app.activity.setupDialog.isShowing());
        AppDriver.tap(picker, "← 뒤로가기");
        // Leaving the picker leads to a /selection call with release set, which may arrive after
        // the tap returns.
        AppDriver.waitFor("selection released", () -> app.pc.calls("/selection").stream()
                .anyMatch(call -> call.body.optBoolean("release")));
    }

    @Test
    public void systemPickerSelectionIsSentUnderSelectedNames() throws Exception {
        AppDriver.tap(openPicker(), "사진첩으로 선택");
        // The first pick is cancelled, which must only set a status.
        Intent pick = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        shadowOf(app.activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        AppDriver.idle();
        assertEquals("사진 선택을 취소했습니다.", app.activity.statusText.getText().toString());

        AppDriver.tap(openPicker(), "사진첩으로 선택");
        pick = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_PICK_IMAGES, pick.getAction());
        Uri files = MediaStore.Files.getContentUri("external");
        ClipData clip = ClipData.newRawUri("", Uri.withAppendedPath(files, "1"));
        clip.addItem(new ClipData.Item(Uri.withAppendedPath(files, "4")));
        Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(app.activity).receiveResult(pick, Activity.RESULT_OK, result);
        AppDriver.idle();
        assertEquals("선택한 사진·동영상 2개", app.activity.selectionText.getText().toString());
        app.tap("선택한 사진 2개 전송");
        // Files from the system picker go under Selected/, each named with a five-digit number in
        // pick order followed by the original name.
        assertBackedUp("DCIM/Camera/IMG_0001.jpg", "Selected/00001_IMG_0001.jpg");
        assertBackedUp("Pictures/Screenshots/shot.png", "Selected/00002_shot.png");
    }
}
