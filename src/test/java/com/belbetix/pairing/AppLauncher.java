package com.belbetix.pairing;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric, with the PC and media stand-ins, prints the screen,
 * hands MainActivity the PC's pairing QR as the camera would, and prints the screen again.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    static void printScreen(MainActivity activity) {
        AppDriver.idle();
        View shown = activity.pairingPanel.getVisibility() == View.VISIBLE ? activity.pairingPanel : activity.scrollView;
        System.out.println("---- screen ----");
        for (String text : AppDriver.texts(shown)) System.out.println(text);
    }

    @Test
    public void launch() throws Exception {
        AppDriver app = new AppDriver(true);
        System.out.println("PC stand-in pairing QR: " + app.pc.pairingText());
        System.out.println("Photos: " + app.photos + "  Backups: " + app.backups);
        printScreen(app.activity);
        app.pair();
        app.waitForStatus("확인된 사진·동영상");
        printScreen(app.activity);
        app.close();
    }
}
