/*
 * Each test builds its own driver, with or without photo access, and sets any account answer on
 * app.pc before app.pair(). The shared @After closes the driver. The first test reads the folder
 * summary, the catalog and a thumbnail update that the phone posts to app.pc. The other two follow
 * the account answer into the screen labels, the phone-pick button and the stored account_linked
 * preference.
 */
package com.belbetix.pairing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.PcStandIn;

/** J4 counts and catalog, J5 account. */
@RunWith(RobolectricTestRunner.class)
public class CatalogAndAccountTest {
    AppDriver app;

    @After
    public void close() {
        app.close();
    }

    @Test
    public void pairingSendsFolderCountsAndCatalogAndThumbnailsOnRequest() throws Exception {
        app = new AppDriver(true);
        app.pair();
        // The four sample files lie in three folders.
        app.waitForStatus("폴더 3개 / 확인된 사진·동영상 4개");
        AppDriver.waitFor("complete catalog", () -> app.pc.calls("/catalog").stream()
                .anyMatch(call -> call.body.optBoolean("complete")));
        JSONObject folders = app.pc.calls("/folders").get(0).body;
        assertFalse(folders.getBoolean("partial"));
        // Folders appear in path order with trailing slashes. This JSON writer escapes every slash
        // as \/, which the expected text reproduces.
        assertEquals("[{\"folder\":\"DCIM\\/Camera\\/\",\"count\":2},{\"folder\":\"Movies\\/\",\"count\":1},"
                + "{\"folder\":\"Pictures\\/Screenshots\\/\",\"count\":1}]", folders.getJSONArray("folders").toString());
        List<PcStandIn.Call> catalog = app.pc.calls("/catalog");
        // The first catalog post starts over with reset true and lists all four items.
        assertTrue(catalog.get(0).body.getBoolean("reset"));
        assertEquals(4, catalog.get(0).body.getJSONArray("items").length());

        // A thumbnails command for one path must bring a catalog post marked update, carrying that
        // item's path and its 600,000-byte size.
        app.pc.command("thumbnails", new JSONObject().put("paths", new JSONArray().put("Movies/clip.mp4")));
        AppDriver.waitFor("thumbnail update", () -> app.pc.calls("/catalog").stream()
                .anyMatch(call -> call.body.optBoolean("update")));
        JSONObject update = app.pc.calls("/catalog").stream().filter(call -> call.body.optBoolean("update"))
                .findFirst().get().body;
        assertEquals("Movies/clip.mp4", update.getJSONArray("items").getJSONObject(0).getString("path"));
        assertEquals(600_000, update.getJSONArray("items").getJSONObject(0).getLong("size"));
    }

    @Test
    public void accountStateFollowsThePcAnswer() throws Exception {
        // No account answer is set on app.pc here, and the screen must show the ended-trial text,
        // the subscribe label and a disabled phone-pick button.
        app = new AppDriver(false);
        app.pair();
        AppDriver.waitFor("expired account", () -> app.activity.accountStatus.getText().toString()
                .equals("7일 무료 이용이 끝났어요. 구독은 필요할 때 직접 선택해 주세요."));
        assertEquals("구독하기", app.activity.accountButton.getText().toString());
        assertFalse(app.activity.phonePickButton.isEnabled());
        app.activity.accountButton.performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The account button opens a dialog whose confirm button is looked up by its text.
        assertEquals(1, AppDriver.find(dialog, "확인했어요").size());

        app.activeTrial();
        app.activity.lastStatusRefresh = 0;
        app.activity.refreshStatus();
        AppDriver.waitFor("active trial", () -> app.activity.canBackup);
        assertTrue(app.activity.accountStatus.getText().toString().startsWith("출시 기념 무료 이용 중"));
        assertEquals("무료 이용 안내", app.activity.accountButton.getText().toString());
        assertTrue(app.activity.phonePickButton.isEnabled());
    }

    @Test
    public void accountLinkErrorClearsTheStoredLink() throws Exception {
        app = new AppDriver(false);
        // A 403 on the account call, while the link is stored as true in both the preference and
        // the field, must clear both and show the link label.
        app.pc.setAccount(403, new JSONObject().put("error", "계정 연결이 필요합니다."));
        app.activity.getSharedPreferences("ui_preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("account_linked", true).commit();
        app.activity.accountLinked = true;
        app.pair();
        AppDriver.waitFor("cleared link", () -> !app.activity.accountLinked);
        assertEquals("계정연결", app.activity.accountButton.getText().toString());
        assertFalse(app.activity.getSharedPreferences("ui_preferences", Context.MODE_PRIVATE)
                .getBoolean("account_linked", true));
    }
}
