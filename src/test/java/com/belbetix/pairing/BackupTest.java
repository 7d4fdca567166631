/*
 * Each test starts from a freshly paired app with an active trial. It drives backups through
 * commands sent by app.pc, then checks two things: the requests app.pc recorded on each endpoint,
 * and the bytes written under the backups folder. app.pc.hold and release block and unblock one
 * endpoint. This lets a test tap pause, resume, cancel or disconnect while a request is still
 * pending. The driver is closed after every test, which stops polling and the PC side.
 */
package com.belbetix.pairing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.PcStandIn;

/** J6 back up what the PC picks, J8 the upload, J9 pause, resume and cancel. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    AppDriver app;

    /**
     * pairForBackup sets the account answer before pairing and waits for canBackup, so every test
     * begins allowed to back up.
     */
    @Before
    public void pair() throws Exception {
        app = new AppDriver(true);
        app.pairForBackup();
    }

    @After
    public void close() {
        app.close();
    }

    /** Has the PC start a backup of the given media paths. */
    void pcStarts(String... paths) throws Exception {
        // With no arguments the start command carries an empty paths array, which
        // pcStartWithoutPathsStartsNothing relies on.
        JSONArray list = new JSONArray();
        for (String path : paths) list.put(path);
        app.pc.command("start", new JSONObject().put("paths", list));
    }

    void assertBackedUp(String path) throws Exception {
        // The copy must sit at the same relative path under backups and match the photo byte for
        // byte.
        File copy = new File(app.backups, path);
        assertTrue(path + " backed up", copy.isFile());
        assertArrayEquals(Files.readAllBytes(new File(app.photos, path).toPath()), Files.readAllBytes(copy.toPath()));
    }

    /** Waits until the PC has seen the end of the given number of backup runs. */
    void waitForFinish(int runs) {
        // Both conditions are needed: app.pc may record /file/finish before the activity clears
        // running. The count covers the whole test, so a second run waits for 2.
        AppDriver.waitFor("backup end", () -> app.pc.calls("/file/finish").size() == runs && !app.activity.running);
    }

    @Test
    public void pcPickedFilesAreUploadedInChunksAndCommitted() throws Exception {
        // The selection request must carry owner pc and open_pc true.
        app.tap("PC에서 사진 선택하기     ›");
        AppDriver.waitFor("selection", () -> !app.pc.calls("/selection").isEmpty());
        JSONObject selection = app.pc.calls("/selection").get(0).body;
        assertEquals("pc", selection.getString("owner"));
        assertTrue(selection.getBoolean("open_pc"));

        pcStarts("DCIM/Camera/IMG_0001.jpg", "Movies/clip.mp4");
        AppDriver.waitFor("backup done", () -> AppDriver.latestAlertTitle().equals("백업 완료"));
        assertBackedUp("DCIM/Camera/IMG_0001.jpg");
        assertBackedUp("Movies/clip.mp4");
        JSONObject plan = app.pc.calls("/file/plan").get(0).body;
        assertEquals(2, plan.getInt("expected"));
        // The plan covers both files: 1,500,000 + 600,000 = 2,100,000 bytes.
        assertEquals(2_100_000, plan.getLong("total_bytes"));
        PcStandIn.Call begin = app.pc.calls("/file/begin").get(0);
        byte[] original = Files.readAllBytes(new File(app.photos, "DCIM/Camera/IMG_0001.jpg").toPath());
        StringBuilder sha = new StringBuilder();
        // The lower-case hex SHA-256 of the photo, two digits per byte, must match what
        // /file/begin reported.
        for (byte value : MessageDigest.getInstance("SHA-256").digest(original)) sha.append(String.format("%02x", value));
        assertEquals(sha.toString(), begin.body.getString("sha256"));
        assertEquals(3, app.pc.calls("/file/chunk").size());
        assertEquals(2, app.pc.calls("/file/commit").size());
        assertEquals(1, app.pc.calls("/file/finish").size());
        // 2,100,000 bytes is 2.0 MiB at one decimal, as TransferProgressTask formats it.
        assertTrue(app.activity.progressText.getText().toString().startsWith("백업 2 / 2개 · 2.0 / 2.0 MB"));
        app.waitForStatus("백업 완료: 2개.");
        // Pressing OK on the done dialog must hide the progress bar, the DialogChoiceListener mode
        // 0 behaviour.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertEquals(View.GONE, app.activity.progressBar.getVisibility());
    }

    @Test
    public void pcStartWithoutPathsStartsNothing() throws Exception {
        // With an empty list the app only asks for at least one photo. It never posts a plan.
        pcStarts();
        app.waitForStatus("PC에서 사진을 하나 이상 선택하세요.");
        assertFalse(app.activity.running);
        assertTrue(app.pc.calls("/file/plan").isEmpty());
    }

    @Test
    public void pcPickWaitsForABackupFolder() {
        // With no backup folder on the PC, the pick button opens the folder dialog instead of
        // sending /selection.
        app.pc.backupFolder = null;
        app.tap("PC에서 사진 선택하기     ›");
        AppDriver.waitFor("folder dialog", () -> AppDriver.latestAlertTitle().equals("전송 폴더 지정"));
        assertTrue(app.pc.calls("/selection").isEmpty());
    }

    @Test
    public void heldFilesAreSkippedPartialOnesResumeAndASecondBackupStarts() throws Exception {
        // app.pc starts with the photo's first 1,048,576 bytes on hand, so the upload has to send
        // just one chunk.
        app.pc.holdPartial("DCIM/Camera/IMG_0001.jpg", new File(app.photos, "DCIM/Camera/IMG_0001.jpg"), 1_048_576);
        pcStarts("DCIM/Camera/IMG_0001.jpg");
        waitForFinish(1);
        assertBackedUp("DCIM/Camera/IMG_0001.jpg");
        List<PcStandIn.Call> chunks = app.pc.calls("/file/chunk");
        assertEquals(1, chunks.size());

        // A second start of the same path goes through /file/begin again. It adds no chunk and no
        // commit, since the file is already held.
        pcStarts("DCIM/Camera/IMG_0001.jpg");
        waitForFinish(2);
        assertEquals(2, app.pc.calls("/file/begin").size());
        assertEquals(1, app.pc.calls("/file/chunk").size());
        assertEquals(1, app.pc.calls("/file/commit").size());
    }

    @Test
    public void aFileThePcRefusesEndsTheRunAndIsReported() throws Exception {
        // A directory in place of the clip's copy makes app.pc answer 500 on /file/commit. That
        // error ends the run and is posted to /file/error with the path.
        new File(app.backups, "Movies/clip.mp4/taken").mkdirs();
        pcStarts("Movies/clip.mp4");
        app.waitForStatus("백업 실패 · 파일 전송 · Movies/clip.mp4");
        JSONObject error = app.pc.calls("/file/error").get(0).body;
        assertEquals("Movies/clip.mp4", error.getString("path"));
        assertTrue(error.getString("reason").contains("PC response 500 /file/commit"));
    }

    @Test
    public void pauseWaitsAndResumeGoesOn() throws Exception {
        // Holding /file/begin keeps the upload inside its first request, so the pause tap lands
        // before any chunk is sent.
        app.pc.hold("/file/begin");
        pcStarts("Pictures/Screenshots/shot.png");
        AppDriver.waitFor("begin", () -> !app.pc.calls("/file/begin").isEmpty());
        app.tap("일시정지");
        app.pc.release("/file/begin");
        AppDriver.waitFor("pause notice", () -> !app.pc.calls("/file/pause").isEmpty());
        // The short wait gives a stray chunk time to appear while paused.
        Thread.sleep(300);
        assertTrue(app.pc.calls("/file/chunk").isEmpty());
        app.tap("백업재개");
        waitForFinish(1);
        assertEquals(1, app.pc.calls("/file/resume").size());
        assertBackedUp("Pictures/Screenshots/shot.png");
    }

    @Test
    public void resumeBeforeThePauseIsShownKeepsThePauseLabel() throws Exception {
        app.pc.hold("/file/begin");
        // Holding /file/pause as well means resume is tapped while the pause notice is still
        // pending.
        app.pc.hold("/file/pause");
        pcStarts("Pictures/Screenshots/shot.png");
        AppDriver.waitFor("begin", () -> !app.pc.calls("/file/begin").isEmpty());
        app.tap("일시정지");
        app.pc.release("/file/begin");
        AppDriver.waitFor("pause notice", () -> !app.pc.calls("/file/pause").isEmpty());
        app.tap("백업재개");
        // /file/resume is held before /file/pause is released, so the button is read while the
        // resume notice is still unanswered.
        app.pc.hold("/file/resume");
        app.pc.release("/file/pause");
        AppDriver.waitFor("resume notice", () -> !app.pc.calls("/file/resume").isEmpty());
        // Even with the notices crossing, the button must end on its pause label rather than be
        // left showing resume.
        assertEquals("일시정지", app.activity.pauseButton.getText().toString());
        app.pc.release("/file/resume");
        waitForFinish(1);
    }

    /** Pauses the backup of two files once the first has been committed. */
    void pauseAfterFirstFile() throws Exception {
        // Holding /file/commit stops the run at the first commit, so the pause tap arrives between
        // the two files.
        app.pc.hold("/file/commit");
        pcStarts("Pictures/Screenshots/shot.png", "Movies/clip.mp4");
        AppDriver.waitFor("first commit", () -> !app.pc.calls("/file/commit").isEmpty());
        app.tap("일시정지");
        app.pc.release("/file/commit");
        AppDriver.waitFor("pause notice", () -> !app.pc.calls("/file/pause").isEmpty());
    }

    @Test
    public void cancelStopsTheBackupAndKeepsFinishedFiles() throws Exception {
        pauseAfterFirstFile();
        app.tap("백업취소");
        app.waitForStatus("백업 취소: 1개 완료. 완료 파일은 보존됩니다.");
        assertFalse(app.pc.calls("/file/stop").isEmpty());
        assertBackedUp("Movies/clip.mp4");
        assertFalse(new File(app.backups, "Pictures/Screenshots/shot.png").exists());
    }

    @Test
    public void pcCancelStopsTheBackup() throws Exception {
        pauseAfterFirstFile();
        // A cancel from the PC makes the phone send /file/stop too, and the finished file stays.
        app.pc.command("cancel", null);
        app.waitForStatus("컴퓨터에서 백업을 취소했습니다.");
        AppDriver.waitFor("backup end", () -> !app.activity.running);
        assertFalse(app.pc.calls("/file/stop").isEmpty());
        assertBackedUp("Movies/clip.mp4");
    }

    @Test
    public void pcStopEndsTheBackupWithItsNotice() throws Exception {
        pauseAfterFirstFile();
        app.pc.command("stop", null);
        AppDriver.waitFor("stop notice", () -> AppDriver.latestAlertTitle().equals("백업 중지"));
        AppDriver.waitFor("backup end", () -> !app.activity.running);
        assertFalse(app.pc.calls("/file/stop").isEmpty());
        assertBackedUp("Movies/clip.mp4");
    }

    @Test
    public void disconnectDuringABackupWaitsForTheBackupToEnd() throws Exception {
        pauseAfterFirstFile();
        // A direct performClick skips tap's idle, so the status is read exactly as the click set
        // it, before the current file ends.
        app.activity.disconnectButton.performClick();
        assertEquals("현재 파일을 마친 뒤 연결을 끊습니다. 완료된 파일은 보존됩니다.", app.activity.statusText.getText().toString());
        AppDriver.waitFor("disconnect notice", () -> !app.pc.calls("/disconnect").isEmpty());
        // Once the run ends and /disconnect is sent, the token is cleared and the pairing panel
        // shows again.
        assertEquals(null, app.activity.token);
        assertEquals(View.VISIBLE, app.activity.pairingPanel.getVisibility());
    }
}
