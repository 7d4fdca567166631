/*
 * Drives delivery of the PC program end to end under Robolectric. Each test fakes a connected
 * Wi-Fi network that carries this machine's real IPv4 address, taps the install button, and then
 * builds PcTransferService by hand from the start intent the activity recorded. The running server
 * is reached through the static PcTransferService.transferServer and is hit with real
 * HttpURLConnection requests, so the tests need a working network interface on the host. Other
 * tests cover the notification's stop action, the expiry watchdog, the blocking of wrong codes and
 * sharing through the file provider.
 */
package com.belbetix.pairing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import app.pairing.ui.PcDownloadServer;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.time.Duration;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

/** J11 the PC program by browser, J12 the PC program by share. */
@RunWith(RobolectricTestRunner.class)
public class DeliveryTest {
    AppDriver app;
    /**
     * The bundled asset's bytes, read once per test in start(); every copy the app serves, caches
     * or shares is compared with them.
     */
    byte[] zip;

    @Before
    public void start() throws Exception {
        app = new AppDriver(false);
        try (InputStream input = app.activity.getAssets().open("MyBackup_PC_1.38.zip")) {
            zip = input.readAllBytes();
        }
    }

    @After
    public void close() {
        // transferServer is static, so it outlives the service object. Closing and clearing it
        // keeps one test's server from staying open or being seen by the next test.
        if (PcTransferService.transferServer != null) PcTransferService.transferServer.close();
        PcTransferService.transferServer = null;
        app.close();
    }

    /** This machine's own non-loopback IPv4 address, looked up now. */
    static Inet4Address machineAddress() throws Exception {
        for (NetworkInterface face : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!face.isUp() || face.isLoopback()) continue;
            for (InetAddress address : Collections.list(face.getInetAddresses())) {
                if (address instanceof Inet4Address) return (Inet4Address) address;
            }
        }
        throw new AssertionError("this machine has no non-loopback IPv4 address");
    }

    /** Gives the phone a Wi-Fi network whose address is this machine's. */
    void joinWifi() throws Exception {
        ConnectivityManager manager = app.activity.getSystemService(ConnectivityManager.class);
        // 77 is only an id for the fake network. The info, Wi-Fi transport and link address set
        // below make it look to ConnectivityManager queries like a connected Wi-Fi network.
        Network network = ShadowNetwork.newInstance(77);
        shadowOf(manager).addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(manager).setNetworkCapabilities(network, capabilities);
        LinkProperties properties = new LinkProperties();
        // A /24 prefix on the host's address; startTransfer checks that this very address comes
        // back in the service intent's "address" extra.
        properties.addLinkAddress(new LinkAddress(machineAddress(), 24));
        shadowOf(manager).setLinkProperties(network, properties);
    }

    /** Taps the setup button and runs PcTransferService with the intent the app sends. */
    ServiceController<PcTransferService> startTransfer() throws Exception {
        joinWifi();
        app.tap("PC에 백업툴 설치  ›");
        AppDriver.waitFor("delivery dialog", () -> app.activity.deliveryDialogShown);
        // Robolectric records a started service without running it, so the test takes the recorded
        // intent and builds the service itself.
        Intent intent = shadowOf(app.activity).getNextStartedService();
        assertEquals(machineAddress().getHostAddress(), intent.getStringExtra("address"));
        // Calls create() and then startCommand with flags 0 and start id 1; the stop test later
        // sends commands with ids 2 and 3.
        return Robolectric.buildService(PcTransferService.class, intent).create().startCommand(0, 1);
    }

    /** The browser's request: the status code and, for 200, the body. */
    static Object[] browse(String method, String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        int status = connection.getResponseCode();
        // HttpURLConnection throws from getInputStream for error statuses such as 403, so the body
        // is read only for 200 and is left null otherwise.
        byte[] body = status == 200 ? connection.getInputStream().readAllBytes() : null;
        connection.disconnect();
        // The status is boxed as an Integer, so assertEquals with an int literal compares two
        // equal Integers.
        return new Object[]{status, body};
    }

    @Test
    public void browserGetsTheCodePageAndWithTheRightCodeTheZip() throws Exception {
        ServiceController<PcTransferService> service = startTransfer();
        // The service leaves a copy under the cache's pc_share folder with a _download_ name,
        // separate from the share copy that the failure test blocks.
        assertArrayEquals(zip, java.nio.file.Files.readAllBytes(
                new File(app.activity.getCacheDir(), "pc_share/MyBackup_PC_download_1.38.zip").toPath()));
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("전송 종료", notification.actions[0].title.toString());
        // Both locks are held while the server is up; the stop test checks that wakeLock is null
        // afterwards.
        assertTrue(service.get().wakeLock.isHeld() && service.get().wifiLock.isHeld());
        PcDownloadServer server = PcTransferService.transferServer;
        // Idling the main looper for a second lets queued dialog updates run before the dialog's
        // texts are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View dialog = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        assertTrue(AppDriver.texts(dialog).contains(server.getUrl()));
        // The code label has two spaces after its text, so the expected string must match that
        // exactly.
        assertTrue(AppDriver.texts(dialog).contains("연결 코드  " + server.code));
        AppDriver.tap(dialog, "주소 복사");
        ClipboardManager clipboard = app.activity.getSystemService(ClipboardManager.class);
        assertEquals(server.getUrl(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        Object[] page = browse("GET", server.getUrl());
        assertEquals(200, page[0]);
        assertTrue(new String((byte[]) page[1], "UTF-8").contains("6자리 코드"));
        // The download path takes the code as a query parameter; with the right code, the body is
        // the asset's bytes.
        Object[] download = browse("GET", server.getUrl() + "download?code=" + server.code);
        assertArrayEquals(zip, (byte[]) download[1]);
        // The status is polled rather than read at once, since nothing here orders its update
        // after the download returns.
        AppDriver.waitFor("transfer status", () -> PcTransferService.statusMessage.startsWith("전송 완료"));
    }

    @Test
    public void wrongCodesAndOtherRequestsAreRefusedAndEightMissesBlock() throws Exception {
        startTransfer();
        PcDownloadServer server = PcTransferService.transferServer;
        // Picks a code that surely differs from the real one: when the real code is 000000 the
        // wrong one is 111111, and otherwise it is 000000.
        String wrong = server.getUrl() + "download?code=" + (server.code.equals("000000") ? "111111" : "000000");
        // A POST and an unknown path are both refused with 403, the same as a wrong code.
        assertEquals(403, browse("POST", server.getUrl())[0]);
        assertEquals(403, browse("GET", server.getUrl() + "files")[0]);
        for (int i = 0; i < 8; i++) assertEquals(403, browse("GET", wrong)[0]);
        // After the eight wrong codes the server blocks, so even the right code now gets 429.
        assertEquals(429, browse("GET", server.getUrl() + "download?code=" + server.code)[0]);
        // blockedUntil is a System.nanoTime deadline. A remaining time in (29 s, 30 s] means a
        // 30-second block that was set less than a second ago.
        long blocked = server.blockedUntil - System.nanoTime();
        assertTrue(blocked > 29_000_000_000L && blocked <= 30_000_000_000L);
    }

    @Test
    public void expiredAddressGets410UntilTheWatchdogStopsTheService() throws Exception {
        ServiceController<PcTransferService> service = startTransfer();
        PcDownloadServer server = PcTransferService.transferServer;
        // Moving the server's deadline to now expires the address without waiting out its real
        // lifetime.
        Field deadline = PcDownloadServer.class.getField("deadline");
        deadline.setAccessible(true);
        deadline.setLong(server, System.nanoTime());
        // Requests after the deadline get 410 even before the server is closed.
        assertEquals(410, browse("GET", server.getUrl())[0]);
        // A second of main-looper time lets the watchdog notice the deadline, close the server and
        // stop the service.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(server.closed);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void stopActionClosesTheServerAndALoopbackAddressIsRefused() throws Exception {
        ServiceController<PcTransferService> service = startTransfer();
        PcDownloadServer server = PcTransferService.transferServer;
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // Sends the intent saved in the notification's first action, the stop button, to the same
        // service as start id 2, as a tap on that button would.
        service.withIntent(shadowOf(notification.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        assertTrue(server.closed);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // Once the service has stopped, its wakeLock field is left null.
        assertEquals(null, service.get().wakeLock);

        // A fresh start command with a loopback address; the service must refuse it and report the
        // reason in statusMessage.
        Intent loopback = new Intent(app.activity, PcTransferService.class)
                .setAction("com.belbetix.START_PC_TRANSFER").putExtra("address", "127.0.0.1");
        Robolectric.buildService(PcTransferService.class, loopback).create().startCommand(0, 3);
        assertEquals("주소 준비 실패: A Wi-Fi IPv4 address is required", PcTransferService.statusMessage);
    }

    @Test
    public void withoutWifiTheInstallButtonSaysSoAndComesBack() {
        // There is no joinWifi here, so the app finds no Wi-Fi network; it reports that and leaves
        // the button enabled for another try.
        app.tap("PC에 백업툴 설치  ›");
        app.waitForStatus("휴대폰을 Wi-Fi에 연결해 주세요.");
        assertTrue(app.activity.installButton.isEnabled());
    }

    @Test
    public void shareSendsTheZipThroughTheFileProvider() throws Exception {
        startTransfer();
        AppDriver.tap(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "다른 방법으로 보내기");
        // A one-element array lets the lambda, which may capture only effectively final locals,
        // hand back the chooser.
        Intent[] chooser = new Intent[1];
        AppDriver.waitFor("chooser", () -> {
            // Started activities are taken one at a time, and anything other than a chooser is
            // skipped until one shows up.
            Intent next = shadowOf(app.activity).getNextStartedActivity();
            if (next != null && Intent.ACTION_CHOOSER.equals(next.getAction())) chooser[0] = next;
            return chooser[0] != null;
        });
        // The intent being offered sits in the chooser's EXTRA_INTENT; its type, read grant and
        // stream URI are checked below.
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/zip", send.getType());
        // Without the read grant, the receiving app could not open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream comes from the app's file provider authority, and reading it back through the
        // resolver gives the asset's bytes.
        assertEquals("com.belbetix.pairing.pcfiles", uri.getAuthority());
        try (InputStream input = app.activity.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(zip, input.readAllBytes());
        }
    }

    @Test
    public void aShareThatCannotBePreparedIsReported() throws Exception {
        startTransfer();
        // A directory at the share copy's path makes writing that copy fail with
        // FileNotFoundException.
        new File(app.activity.getCacheDir(), "pc_share/MyBackup_PC_1.38.zip").mkdirs();
        View dialog = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        AppDriver.tap(dialog, "다른 방법으로 보내기");
        app.waitForStatus("파일 공유 실패: FileNotFoundException");
        // After the failure the share button is enabled again, so the user can retry.
        assertTrue(AppDriver.find(dialog, "다른 방법으로 보내기").get(0).isEnabled());
    }
}
