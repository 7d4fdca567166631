package com.belbetix.pairing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.MediaStandIn;
import standin.PcStandIn;

/** Runs the app as a user does: MainActivity under Robolectric, the PC and media stand-ins around it. */
public final class AppDriver {
    public final File photos;
    public final File backups;
    public final PcStandIn pc;
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;

    public AppDriver(boolean photoAccess) throws Exception {
        photos = Files.createTempDirectory("photos").toFile();
        backups = Files.createTempDirectory("backups").toFile();
        sample("DCIM/Camera/IMG_0001.jpg", 1_500_000);
        sample("DCIM/Camera/IMG_0002.jpg", 300_000);
        sample("Pictures/Screenshots/shot.png", 20_000);
        sample("Movies/clip.mp4", 600_000);
        MediaStandIn.register(photos);
        if (photoAccess) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        }
        pc = new PcStandIn(backups);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    /** Writes a sample media file of the given size under the photo folder. */
    public File sample(String path, int size) throws Exception {
        File file = new File(photos, path);
        file.getParentFile().mkdirs();
        byte[] bytes = new byte[size];
        new Random(path.hashCode()).nextBytes(bytes);
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(bytes);
        }
        return file;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException exception) {
                throw new AssertionError(exception);
            }
        }
    }

    /** Taps the scan button and hands back the scanner's result for the given QR text. */
    public Intent scan(String qrText) {
        tap("▣  PC 연결 QR 스캔");
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent result = qrText == null ? null
                : new Intent().putExtra("SCAN_RESULT", qrText).putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
        shadowOf(activity).receiveResult(request, qrText == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
        idle();
        return request;
    }

    /** Pairs with the PC stand-in by its QR and waits for the connected screen. */
    public void pair() {
        scan(pc.pairingText());
        waitFor("pairing", () -> activity.connected && activity.scrollView.getVisibility() == View.VISIBLE);
    }

    /** Pairs with an active trial and waits until backups are allowed. */
    public void pairForBackup() throws Exception {
        activeTrial();
        pair();
        waitFor("backup allowed", () -> activity.canBackup);
    }

    /** The title of the newest alert dialog, or "" when none was shown. */
    public static String latestAlertTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getTitle());
    }

    /** Waits until the status line shows the given text. */
    public void waitForStatus(String text) {
        waitFor("status \"" + text + "\"", () -> activity.statusText.getText().toString().contains(text));
    }

    /** Answers the photo-access request on screen as the user would, granting or denying all of it. */
    public void answerPermissions(boolean grant) {
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[asked.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        Intent request = activity.getPackageManager().buildRequestPermissionsIntent(asked);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        idle();
    }

    /** Lets the PC stand-in answer an active trial: a test's own call, as the stand-in is unpaid. */
    public void activeTrial() throws Exception {
        pc.setAccount(200, new JSONObject().put("phase", "active")
                .put("trial_expires", System.currentTimeMillis() / 1000L + 3 * 86400L)
                .put("can_backup", true).put("account_linked", true).put("phone_linked", true));
    }

    /** Taps the visible, enabled view on the activity's screen whose text is exactly the given one. */
    public void tap(String text) {
        tap(activity.getWindow().getDecorView(), text);
    }

    /** Taps the visible, enabled view under root whose text is exactly the given one. */
    public static void tap(View root, String text) {
        List<View> found = find(root, text);
        assertEquals("views showing " + text, 1, found.size());
        assertTrue(text + " enabled", found.get(0).isEnabled());
        found.get(0).performClick();
        idle();
    }

    /** The texts of the visible views under view, in layout order. */
    public static List<String> texts(View view) {
        List<String> found = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return found;
        if (view instanceof TextView) found.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) found.addAll(texts(group.getChildAt(i)));
        }
        return found;
    }

    static List<View> find(View view, String text) {
        List<View> found = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return found;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) found.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) found.addAll(find(group.getChildAt(i), text));
        }
        return found;
    }

    /** Stops the polling, the activity and the stand-in. */
    public void close() {
        activity.keepRunning = false;
        activity.generation++;
        controller.pause().stop().destroy();
        pc.stop();
    }
}
