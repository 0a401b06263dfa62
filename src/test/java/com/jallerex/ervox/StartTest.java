/*
 * Checks how the app brings up SIP registration. Application.onCreate registers the account cached
 * in FlutterSharedPreferences when the cache is complete and the user is unlocked; otherwise it
 * waits for ACTION_USER_UNLOCKED. Boot broadcasts start ErvoxForegroundService with START, which
 * registers from the cache, and STOP ends it. A registration shows up as a REGISTER in the
 * Linphone log tag, and each heartbeat as a GET that the local https handler recorded.
 */
package com.jallerex.ervox;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.*;

import app.linphone.LinphoneEngine;

import java.util.ArrayList;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.*;

/** Jobs 1 and 3: the application's start, the boot receiver and the foreground service. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    final Application app = RuntimeEnvironment.getApplication();

    /** Caches SIP credentials as the Flutter side does; gives the (fresh) extension. */
    String cache(String pwd, String domain) {
        // Each call gives a fresh extension, "7" followed by up to eight digits of nanoTime, so a
        // REGISTER that an earlier step left in the log does not match.
        String user = "7" + System.nanoTime() % 100000000;
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putString("flutter.sip_ramal", user).putString("flutter.sip_pwd", pwd)
                .putString("flutter.sip_display", "Ana").putString("flutter.sip_domain", domain).commit();
        return user;
    }

    static boolean registerSent(String from) {
        // Five settle rounds give the engine time to send. The log is then searched for a REGISTER
        // whose From header names the account.
        for (int i = 0; i < 5; i++) Dart.settle();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Linphone"))
            if (item.msg.startsWith("REGISTER") && item.msg.contains("From: sip:" + from)) return true;
        return false;
    }

    static void heartbeat(String query) throws InterruptedException {
        // Polls for up to 300 rounds of 10 ms. Each round copies the recorded list before scanning
        // it, so requests added meanwhile do not disturb the loop.
        for (int i = 0; i < 300; i++) {
            for (String r : new ArrayList<>(localnet.https.Handler.requests()))
                if (r.equals("GET https://portal.example/api/v1/debug/heartbeat?" + query)) return;
            Thread.sleep(10);
        }
        fail("no heartbeat " + query);
    }

    @Test
    public void appStartRegistersCachedAccountAndMakesChannels() throws Exception {
        String user = cache("s3", "pbx.example");
        app.onCreate();
        assertTrue(registerSent(user + "@pbx.example"));
        assertTrue(LinphoneEngine.INSTANCE.isRegistered());
        // The query is URL-encoded: %3D is "=" and + is a space, so the message reads "app
        // onCreate unlocked=true".
        heartbeat("src=boot&msg=app+onCreate+unlocked%3Dtrue");
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Each pair is a notification channel id and the raw sound it plays; that resource must
        // also exist in the package.
        String[][] channels = {{"ervox_messages_v4", "ervox_tom"}, {"ervox_msg_v1", "ervox_msg"}, {"ervox_aviso_v1", "ervox_aviso"}};
        for (String[] c : channels) {
            assertEquals(Uri.parse("android.resource://com.jallerex.ervox/raw/" + c[1]), nm.getNotificationChannel(c[0]).getSound());
            assertNotEquals(0, app.getResources().getIdentifier(c[1], "raw", app.getPackageName()));
        }
    }

    @Test
    public void appStartSkipsIncompleteCacheAndWaitsForUnlock() throws Exception {
        // An empty password leaves the cache incomplete, so onCreate registers nothing.
        String noPwd = cache("", "pbx.example");
        app.onCreate();
        assertFalse(registerSent(noPwd));

        String user = cache("s3", "pbx.example");
        // With the user locked, onCreate sends the unlocked=false heartbeat and registers only
        // after the unlock broadcast.
        shadowOf(app.getSystemService(android.os.UserManager.class)).setUserUnlocked(false);
        app.onCreate();
        heartbeat("src=boot&msg=app+onCreate+unlocked%3Dfalse");
        assertFalse(registerSent(user));
        shadowOf(app.getSystemService(android.os.UserManager.class)).setUserUnlocked(true);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_UNLOCKED));
        assertTrue(registerSent(user + "@pbx.example"));
        heartbeat("src=boot&msg=user_unlocked+sip_iniciado");

        // Without a cached domain the app's own SIP domain is used.
        user = cache("s3", null);
        app.onCreate();
        assertTrue(registerSent(user + "@sip.provider.example"));
    }

    @Test
    public void bootStartsForegroundServiceThatRegistersFromCache() throws Exception {
        // All four actions must start the service; QUICKBOOT_POWERON is given as a plain string.
        String[] actions = {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_LOCKED_BOOT_COMPLETED,
                "android.intent.action.QUICKBOOT_POWERON", Intent.ACTION_MY_PACKAGE_REPLACED};
        Intent started = null;
        for (String action : actions) {
            app.sendBroadcast(new Intent(action));
            Dart.settle();
            started = shadowOf(app).getNextStartedService();
            assertEquals(ErvoxForegroundService.class.getName(), started.getComponent().getClassName());
            assertEquals("START", started.getAction());
            heartbeat("src=boot&msg=receiver+acao%3D" + action);
        }
        // An unrelated action starts no service.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        assertNull(shadowOf(app).getNextStartedService());
        // A start with an unknown action does not go into the foreground.
        ErvoxForegroundService other = Robolectric.buildService(ErvoxForegroundService.class,
                new Intent(app, ErvoxForegroundService.class).setAction("X")).create().startCommand(0, 1).get();
        assertNull(shadowOf(other).getLastForegroundNotification());

        // A new process: the engine holds no account yet when the service starts.
        Dart.freshEngine();
        String user = cache("s3", "pbx.example");
        // started is the last START intent from the loop, replayed here on a real service
        // instance.
        ServiceController<ErvoxForegroundService> service =
                Robolectric.buildService(ErvoxForegroundService.class, started).create().startCommand(0, 1);
        ShadowService shadow = shadowOf(service.get());
        assertNotNull(shadow.getLastForegroundNotification());
        assertFalse(shadow.isForegroundStopped());
        // The engine is empty, so the service itself reads the cache and registers.
        assertTrue(registerSent(user + "@pbx.example"));
        assertTrue(LinphoneEngine.INSTANCE.isRegistered());

        // STOP, under a new start id, ends the foreground state and stops the service itself.
        service.withIntent(new Intent(app, ErvoxForegroundService.class).setAction("STOP")).startCommand(0, 2);
        assertTrue(shadow.isForegroundStopped());
        assertTrue(shadow.isStoppedBySelf());
    }
}
