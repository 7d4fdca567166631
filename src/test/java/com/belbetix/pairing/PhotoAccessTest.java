/*
 * Tests the media permission flow, with the driver answering each permission request. A denied
 * request during the phone pick leaves a pending folder load, which a later grant completes. A
 * denial shows a settings prompt only once. Partial access leads to a one-time offer of full
 * access after pairing.
 */
package com.belbetix.pairing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.provider.Settings;

import java.util.Arrays;

import app.pairing.ui.ActivityActionTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** J13 photo access. */
@RunWith(RobolectricTestRunner.class)
public class PhotoAccessTest {
    /**
     * The three permissions the app requests together, in request order; index 2 is the
     * user-selected partial access.
     */
    static final String[] MEDIA = {Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
            Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED};
    AppDriver app;

    @After
    public void close() {
        app.close();
    }

    @Test
    public void grantResumesThePendingFolderLoad() throws Exception {
        app = new AppDriver(false);
        // Denies the request made at start-up, so the phone pick below finds no access.
        app.answerPermissions(false);
        app.pairForBackup();
        app.tap("핸드폰에서 사진선택     ›");
        // Without access, the tap sets pendingFolderLoad and requests MEDIA again instead of
        // opening the picker.
        AppDriver.waitFor("pending load", () -> app.activity.pendingFolderLoad);
        assertEquals(Arrays.asList(MEDIA),
                Arrays.asList(shadowOf(app.activity).getLastRequestedPermission().requestedPermissions));
        // Granting resumes the pending load, so the picker opens without another tap.
        app.answerPermissions(true);
        AppDriver.waitFor("picker", () -> app.activity.setupDialog != null && app.activity.setupDialog.isShowing());
    }

    @Test
    public void denialShowsThePromptOnceAndItLeadsToSettings() throws Exception {
        app = new AppDriver(false);
        app.answerPermissions(false);
        assertEquals("사진·동영상 접근 권한이 필요합니다.", app.activity.statusText.getText().toString());
        AlertDialog prompt = (AlertDialog) app.activity.permissionDialog;
        assertEquals("사진 접근 권한이 필요해요", String.valueOf(shadowOf(prompt).getTitle()));
        assertEquals("앱 설정 열기", prompt.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(app.activity).getNextStartedActivity().getAction());
        // Opening settings dismisses the prompt and clears the field.
        assertNull(app.activity.permissionDialog);
        // Denying a second request shows no prompt, because the prompt is offered only once.
        app.activity.requestMediaPermissions();
        app.answerPermissions(false);
        assertNull(app.activity.permissionDialog);
    }

    @Test
    public void partialAccessOffersFullAccessOnceAfterPairing() throws Exception {
        app = new AppDriver(false);
        // Only the partial-access permission is granted before pairing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MEDIA[2]);
        app.pair();
        AppDriver.waitFor("full access prompt", () -> AppDriver.latestAlertTitle().equals("사진·동영상 전체 접근"));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Running this task after the offer was declined must not raise a new dialog; the latest
        // dialog is still the offer.
        new ActivityActionTask(app.activity, 14).run();
        assertTrue(offer == ShadowAlertDialog.getLatestAlertDialog());
    }
}
