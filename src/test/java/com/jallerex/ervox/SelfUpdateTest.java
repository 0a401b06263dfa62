/*
 * Tests the self-update path from a finished download to the install result. A DownloadManager
 * completion for the id stored in the ervox_atualizacao preferences marks the update "pronto" with
 * its file path. ApkInstaller then opens a PackageInstaller session when the device is idle and
 * the app is its own installer, but not in any of the busy states tried here. The install result
 * broadcast either starts the confirmation activity or posts a notification. Each test begins from
 * the @Before state: a finished download, install permission granted, screen off and confirmNow
 * false.
 */
package com.jallerex.ervox;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.media.*;
import android.net.*;
import android.os.*;

import app.alerts.ApkInstaller;
import app.linphone.BackgroundUpdater;

import java.io.File;
import java.nio.file.Files;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.*;

/** Job 8: a finished download of the pending update, the self-install and its result. */
@RunWith(RobolectricTestRunner.class)
public class SelfUpdateTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the update's state: "code" and "download" are set here, while "estado" and "path" are
     * written by the app once the download is ready.
     */
    final SharedPreferences update = app.getSharedPreferences("ervox_atualizacao", Context.MODE_PRIVATE);
    final PackageInstaller installer = app.getPackageManager().getPackageInstaller();
    /**
     * The id that DownloadManager gave the enqueued request; the app matches completion broadcasts
     * against the one stored under "download".
     */
    long download;

    @Before
    public void downloadedAndIdle() throws Exception {
        // False here, and the busy test shows that a true value blocks the install.
        ApkInstaller.INSTANCE.setConfirmNow(false);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // The app is its own installer and initiator; the busy test shows that a store as
        // installer blocks the self-install.
        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), app.getPackageName(), app.getPackageName());
        // A screen that is off counts as idle.
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        File apk = new File(app.getFilesDir(), "ervox-2.apk");
        // A four-byte file stands for the downloaded APK, at the path that the request names.
        Files.write(apk.toPath(), new byte[] {'P', 'K', 3, 4});
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse("https://portal.example/ervox-2.apk"))
                .setDestinationUri(Uri.fromFile(apk));
        download = app.getSystemService(DownloadManager.class).enqueue(request);
        // The shadow request's status is what the app reads as the download's outcome; this one
        // succeeded.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // commit writes synchronously, so the app sees these values at once.
        update.edit().putLong("code", 2).putLong("download", download).commit();
    }

    /**
     * The number of install sessions on the installer; one means the self-install started.
     */
    int sessions() {
        return installer.getAllSessions().size();
    }

    @Test
    public void finishedDownloadIsReadyAndInstalledWhileIdle() {
        // The broadcast carries the stored id, so the app should mark the update ready and, since
        // the device is idle, begin installing.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, download));
        // Waits up to 300 settle rounds (each a 10 ms sleep plus a main-looper idle) for the
        // session to appear.
        for (int i = 0; i < 300 && sessions() == 0; i++) Dart.settle();
        assertEquals("pronto", update.getString("estado", null));
        assertEquals(new File(app.getFilesDir(), "ervox-2.apk").getPath(), update.getString("path", null));
        assertEquals(1, sessions());
        Dart.settle();
        // Index 0 is the completion broadcast sent above, so index 1 is the app's install result.
        Intent result = shadowOf(app).getBroadcastIntents().get(1);
        assertEquals("com.jallerex.ervox.INSTALACAO", result.getAction());
        // The install started in the background sends its result with calado true.
        assertTrue(result.getBooleanExtra("calado", false));
    }

    @Test
    public void otherOrFailedDownloadIsNotReady() {
        // Neither a different id nor -1 sets any state.
        BackgroundUpdater.INSTANCE.notifyIfDownloaded(app, download + 1);
        BackgroundUpdater.INSTANCE.notifyIfDownloaded(app, -1);
        assertNull(update.getString("estado", null));
        DownloadManager.Request request = shadowOf(app.getSystemService(DownloadManager.class)).getRequest(download);
        // The stored id but a failed status: still not ready, and no session opens.
        shadowOf(request).setStatus(DownloadManager.STATUS_FAILED);
        BackgroundUpdater.INSTANCE.notifyIfDownloaded(app, download);
        assertNull(update.getString("estado", null));
        assertEquals(0, sessions());
    }

    @Test
    public void busyDeviceOrForeignInstallerDoesNotInstall() {
        // Each busy state in turn (screen on, call audio, music, other installer, app in front); then idle.
        AudioManager audio = app.getSystemService(AudioManager.class);
        PowerManager power = app.getSystemService(PowerManager.class);
        // With the screen on, the download is still marked ready, yet no install follows.
        shadowOf(power).setIsInteractive(true);
        BackgroundUpdater.INSTANCE.notifyIfDownloaded(app, download);
        assertEquals("pronto", update.getString("estado", null));
        shadowOf(power).setIsInteractive(false);
        // Each busy state is set, tried and undone before the next, so only one blocks at a time.
        audio.setMode(AudioManager.MODE_IN_CALL);
        ApkInstaller.INSTANCE.tryAutoUpdate(app);
        audio.setMode(AudioManager.MODE_NORMAL);
        shadowOf(audio).setIsMusicActive(true);
        ApkInstaller.INSTANCE.tryAutoUpdate(app);
        shadowOf(audio).setIsMusicActive(false);
        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), "com.android.vending", "com.android.vending");
        ApkInstaller.INSTANCE.tryAutoUpdate(app);
        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), app.getPackageName(), app.getPackageName());
        // confirmNow true stands for the app being in front.
        ApkInstaller.INSTANCE.setConfirmNow(true);
        ApkInstaller.INSTANCE.tryAutoUpdate(app);
        ApkInstaller.INSTANCE.setConfirmNow(false);
        // None of the five busy tries opened a session; the plain idle try below opens one.
        assertEquals(0, sessions());
        ApkInstaller.INSTANCE.tryAutoUpdate(app);
        assertEquals(1, sessions());
        Dart.settle();
    }

    @Test
    public void screenOffTriesAgainEveryTenMinutesUntilIdle() throws Exception {
        // A new process: the screen watch is not registered yet when MainActivity starts it.
        java.lang.reflect.Field registered = ApkInstaller.class.getDeclaredField("registered");
        registered.setAccessible(true);
        // The flag is static, so an earlier test in the same JVM may have left it true.
        registered.set(null, false);
        // pause takes the app out of the front, so confirmNow is false when the screen goes off.
        Robolectric.buildActivity(MainActivity.class).setup().pause();
        // The update is put straight into the ready state, skipping the download.
        update.edit().putString("estado", "pronto").putString("path", new File(app.getFilesDir(), "ervox-2.apk").getPath()).commit();
        AudioManager audio = app.getSystemService(AudioManager.class);
        shadowOf(audio).setIsMusicActive(true);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // After 61 s the music is still playing, so no install has started.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61));
        assertEquals(0, sessions());
        shadowOf(audio).setIsMusicActive(false);
        // The music has stopped, yet nothing installs for nine more minutes, because the next try
        // comes ten minutes after the first one.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(9));
        assertEquals(0, sessions());
        // At 10 min 61 s after the screen went off, the retry finds the device idle and opens one
        // session.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(1));
        assertEquals(1, sessions());
    }

    /**
     * Builds the result broadcast addressed to InstalacaoReceiver, carrying the calado flag, an
     * install status and the confirmation intent under EXTRA_INTENT.
     */
    Intent result(int status, boolean silent) {
        return new Intent("com.jallerex.ervox.INSTALACAO").setClass(app, InstalacaoReceiver.class).putExtra("calado", silent)
                .putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL"));
    }

    @Test
    public void installResultOpensConfirmationInFrontOrNotifies() {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(app).clearNextStartedActivities();
        // Success and failure need nothing from the user, so no activity starts and nothing is
        // notified.
        app.sendBroadcast(result(PackageInstaller.STATUS_SUCCESS, false));
        app.sendBroadcast(result(PackageInstaller.STATUS_FAILURE, false));
        Dart.settle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0, nm.getActiveNotifications().length);

        // A pending user action while the activity is in front starts the intent carried in
        // EXTRA_INTENT.
        app.sendBroadcast(result(PackageInstaller.STATUS_PENDING_USER_ACTION, false));
        Dart.settle();
        Intent confirm = shadowOf(app).getNextStartedActivity();
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", confirm.getAction());
        assertEquals(0, nm.getActiveNotifications().length);

        // A calado result opens nothing even with the activity in front. After pause, a normal
        // result shows notification 8811 instead of an activity.
        app.sendBroadcast(result(PackageInstaller.STATUS_PENDING_USER_ACTION, true));
        main.pause();
        app.sendBroadcast(result(PackageInstaller.STATUS_PENDING_USER_ACTION, false));
        Dart.settle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("Atualização do ERVOX pronta", shadowOf(nm).getNotification(8811).extras.getString("android.title"));
        assertNotNull(nm.getNotificationChannel("ervox_atualizacao_v3"));
    }
}
