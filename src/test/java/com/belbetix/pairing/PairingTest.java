package com.belbetix.pairing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.PcStandIn;

/** J2 pair by QR, J3 obey the PC, J10 disconnect, J14 info dialogs. */
@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    AppDriver app;

    @Before
    public void start() throws Exception {
        app = new AppDriver(false);
    }

    @After
    public void close() {
        app.close();
    }

    @Test
    public void scanningThePcQrPairsAndShowsTheConnectedScreen() {
        // scan() returns the scan request the app started, so its zxing action and extras can be
        // checked.
        Intent request = app.scan(app.pc.pairingText());
        assertEquals(PortraitCaptureActivity.class.getName(), request.getComponent().getClassName());
        assertEquals("com.google.zxing.client.android.SCAN", request.getAction());
        assertEquals("QR_CODE", request.getStringExtra("SCAN_FORMATS"));
        assertFalse(request.getBooleanExtra("BEEP_ENABLED", true));
        assertEquals("PC 화면의 연결 QR을 스캔하세요", request.getStringExtra("PROMPT_MESSAGE"));
        // The connected screen appears only after the PC answers, so the test waits for it.
        AppDriver.waitFor("connected screen", () -> app.activity.scrollView.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, app.activity.pairingPanel.getVisibility());
        assertEquals("●  PC에 연결됨", app.activity.connectionStatus.getText().toString());
        assertEquals(View.VISIBLE, app.activity.phonePickButton.getVisibility());
        assertEquals(View.VISIBLE, app.activity.disconnectButton.getVisibility());
        // The first /pair request must carry the code from the QR and the phone secret that the
        // app stored in its trusted_phone preferences.
        PcStandIn.Call pair = app.pc.calls("/pair").get(0);
        assertEquals(app.pc.code, pair.body.optString("code"));
        String secret = app.activity.getSharedPreferences("trusted_phone", Context.MODE_PRIVATE).getString("secret", "");
        assertEquals(secret, pair.body.optString("phone_secret"));
    }

    @Test
    public void badQrCodesAndRefusalsLeaveThePhoneUnpaired() {
        // The status is read right away here, unlike in the later cases, which wait for the PC's
        // answer.
        app.scan("https://example.invalid/pair");
        assertEquals("QR 내용이 올바르지 않습니다. PC에서 새 QR을 열어 다시 스캔하세요.", app.activity.statusText.getText().toString());
        // A null scan result stands for a cancelled scan.
        app.scan(null);
        assertEquals("QR 스캔을 취소했습니다.", app.activity.statusText.getText().toString());
        // Replacing the fingerprint with 64 characters of "ab" makes the QR name a certificate
        // that the PC does not present.
        String otherCertificate = app.pc.pairingText().replace(app.pc.fingerprint, "ab".repeat(32));
        app.scan(otherCertificate);
        app.waitForStatus("QR 인증서가 실제 PC와 다릅니다");
        // Same code swap as elsewhere: 000000 becomes 111111 and any other code becomes 000000, so
        // the PC refuses the pairing with 403.
        String wrongCode = app.pc.pairingText().replace("code=" + app.pc.code,
                "code=" + (app.pc.code.equals("000000") ? "111111" : "000000"));
        app.scan(wrongCode);
        app.waitForStatus("PC response 403 /pair");
        assertFalse(app.activity.connected);
        assertEquals(View.VISIBLE, app.activity.pairingPanel.getVisibility());
    }

    @Test
    public void pcCommandsPauseResumeAndDisconnect() throws Exception {
        app.pair();
        app.pc.command("pause", null);
        AppDriver.waitFor("paused", () -> app.activity.paused);
        app.pc.command("resume", null);
        AppDriver.waitFor("resumed", () -> !app.activity.paused);
        app.pc.command("disconnect", null);
        app.waitForStatus("PC에서 연결을 끊었습니다. 새 QR로 다시 연결하세요.");
        assertEquals(View.VISIBLE, app.activity.pairingPanel.getVisibility());
        assertEquals(null, app.activity.token);
    }

    @Test
    public void threeFailedPollsDropThePairing() {
        app.pair();
        app.pc.stop();
        app.waitForStatus("PC 연결이 끊겼습니다. PC에서 새 QR을 열어 다시 연결하세요.");
        assertEquals(null, app.activity.host);
        assertEquals(View.VISIBLE, app.activity.pairingPanel.getVisibility());
    }

    @Test
    public void disconnectButtonTellsThePcAndShowsThePairingPanel() {
        app.pair();
        // The token is saved before the tap so it can be compared with the token that the
        // /disconnect notice carries.
        String token = app.activity.token;
        app.tap("연결끊기");
        assertEquals(View.VISIBLE, app.activity.pairingPanel.getVisibility());
        AppDriver.waitFor("disconnect notice", () -> !app.pc.calls("/disconnect").isEmpty());
        List<PcStandIn.Call> notices = app.pc.calls("/disconnect");
        assertEquals(token, notices.get(0).token);
    }

    @Test
    public void versionLabelOpensTheCopyrightDialog() {
        app.tap("시험판 1.38 · 저작권 안내");
        assertEquals("저작권 및 재배포 안내", AppDriver.latestAlertTitle());
        assertTrue(org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()
                .toString().startsWith("© 2026 내 백업."));
    }
}
