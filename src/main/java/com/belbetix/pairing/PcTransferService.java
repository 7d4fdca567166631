/*
 * Serves a cached zip file to a PC through a local download server, running as a foreground
 * service with an ongoing notification. onStartCommand does one of three things: it tears
 * everything down on a null intent or the stop action; it keeps an open server unless a renewal is
 * requested; or it closes the old server, takes a timed wake lock and a Wi-Fi lock, starts a new
 * server on the requested address and schedules the watchdog. The static fields let other classes
 * read the status text and the current server. releaseLocks and stopTransfer undo this setup.
 */
package com.belbetix.pairing;

import tasks.TransferWatchdog;

import app.pairing.ui.DrawableIds;
import app.pairing.ui.PcDownloadServer;
import app.pairing.ui.ServerCallback;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.io.File;
import java.net.InetAddress;

public final class PcTransferService extends Service {
    /**
     * Each stop, failure or start path overwrites this text, and volatile lets other threads see
     * the latest value.
     */
    public static volatile String statusMessage = "다운로드 주소를 준비하고 있어요.";
    /**
     * Static, so a later start command can find this server, check its closed flag and close it
     * before replacing it.
     */
    public static volatile PcDownloadServer transferServer;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted on the main-thread handler after a server starts and removed by releaseLocks.
     */
    public final TransferWatchdog watchdog = new TransferWatchdog(this, 4);
    public PowerManager.WakeLock wakeLock;
    public WifiManager.WifiLock wifiLock;

    /**
     * The channel id must match the one used in buildNotification, and the null sound keeps
     * updates silent.
     */
    @Override public final void onCreate() { super.onCreate(); NotificationChannel channel = new NotificationChannel("pc_transfer", "PC 설치 파일 전송", NotificationManager.IMPORTANCE_LOW); channel.setSound(null, null); getSystemService(NotificationManager.class).createNotificationChannel(channel); }
    @Override public final IBinder onBind(Intent intent) { return null; }
    @Override public final int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || "com.belbetix.STOP_PC_TRANSFER".equals(intent.getAction())) { statusMessage = "전송을 종료했어요. 새 주소를 발급할 수 있어요."; stopTransfer(true); return START_NOT_STICKY; }
        // Runs before the reuse check, so a command that keeps the existing server still refreshes
        // the foreground notification.
        startForeground(15, buildNotification("다른 앱을 사용해도 다운로드 주소를 유지해요."));
        // Keep a running server unless it has closed or a new address was requested
        if (transferServer != null && !transferServer.closed && !intent.getBooleanExtra("renew", false)) return START_NOT_STICKY;
        // Releases the old locks first; otherwise the fields below would be overwritten while the
        // old locks are still held.
        releaseLocks();
        if (transferServer != null) transferServer.close();
        try {
            File file = new File(getCacheDir(), "pc_share/MyBackup_PC_download_1.38.zip");
            PowerManager power = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyBackup:PcTransfer");
            // 11 * 60 * 1000 = 660000 ms, so the wake lock expires by itself after 11 minutes. The
            // Wi-Fi lock has no timeout.
            wakeLock.acquire(11 * 60 * 1000L);
            WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "MyBackup:PcTransfer");
            wifiLock.acquire();
            statusMessage = "다른 앱을 사용하거나 화면을 꺼도 주소를 유지해요. PC에서 아래 주소를 열어 주세요.";
            // If the address extra is missing, getByName(null) resolves to the loopback address. A
            // resolution or server failure jumps to the catch, which replaces the status text set
            // above.
            transferServer = new PcDownloadServer(InetAddress.getByName(intent.getStringExtra("address")), file, new ServerCallback());
            // Removing the callback before posting keeps at most one watchdog pending, first run
            // 1000 ms later.
            handler.removeCallbacks(watchdog);
            handler.postDelayed(watchdog, 1000);
        } catch (Exception e) { statusMessage = "주소 준비 실패: " + e.getMessage(); stopTransfer(true); }
        return START_NOT_STICKY;
    }
    /**
     * The status changes only if the server was still open, so an explicit stop keeps its own
     * message.
     */
    @Override public final void onDestroy() { if (transferServer != null && !transferServer.closed) { transferServer.close(); statusMessage = "전송이 중단됐어요. 새 주소를 발급해 주세요."; } releaseLocks(); super.onDestroy(); }
    public final Notification buildNotification(String text) {
        // Request codes 0 and 1 keep this intent and the stop intent distinct.
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("show_delivery", true), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stop = PendingIntent.getService(this, 1, new Intent(this, PcTransferService.class).setAction("com.belbetix.STOP_PC_TRANSFER"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, "pc_transfer").setSmallIcon(DrawableIds.ic_transfer_notification).setContentTitle("내 백업 · PC에 설치하기").setContentText(text).setContentIntent(open).setOngoing(true).setOnlyAlertOnce(true).addAction(new Notification.Action.Builder(null, "전송 종료", stop).build()).build();
    }
    /**
     * The isHeld checks matter because the timed wake lock may already have expired. Nulling the
     * fields makes repeated calls harmless.
     */
    public final void releaseLocks() { handler.removeCallbacks(watchdog); if (wakeLock != null && wakeLock.isHeld()) wakeLock.release(); if (wifiLock != null && wifiLock.isHeld()) wifiLock.release(); wakeLock = null; wifiLock = null; }
    public final void stopTransfer(boolean closeServer) { if (closeServer && transferServer != null) transferServer.close(); releaseLocks(); stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(); }
}
