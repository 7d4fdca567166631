package com.belbetix.pairing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app in its host, Robolectric, and prints the texts of the screen it shows. */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    static void printScreen(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        View shown = activity.pairingPanel.getVisibility() == View.VISIBLE ? activity.pairingPanel : activity.scrollView;
        System.out.println("---- screen ----");
        for (String text : MainActivityTest.texts(shown)) System.out.println(text);
    }

    @Test
    public void launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        printScreen(activity);
    }
}
