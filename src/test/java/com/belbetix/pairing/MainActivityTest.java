/*
 * Checks the first screen of a freshly created MainActivity with no pairing. The pairing panel is
 * visible and the main scroll view hidden, the panel shows its prompt and QR scan button, and
 * start-up asks for READ_MEDIA_IMAGES.
 */
package com.belbetix.pairing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsPairingPanelAndAsksForPhotoAccess() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setup() takes the activity through resume; idling the main looper then runs anything it
        // posted before the views are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.pairingPanel.getVisibility());
        assertEquals(View.GONE, activity.scrollView.getVisibility());
        List<String> shown = AppDriver.texts(activity.pairingPanel);
        assertTrue(shown.toString(), shown.contains("먼저 PC와 연결해 주세요"));
        assertTrue(shown.toString(), shown.contains("▣  PC 연결 QR 스캔"));
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.READ_MEDIA_IMAGES));
    }
}
