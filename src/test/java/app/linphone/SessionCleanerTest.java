/*
 * Checks that clearing the session removes only the login-related Flutter preferences, unregisters
 * the SIP account and asks the foreground service to stop. Dart.settle runs pending asynchronous
 * work after registration and after clearing, before state is asserted.
 */
package app.linphone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import com.jallerex.ervox.Dart;
import com.jallerex.ervox.ErvoxForegroundService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionCleanerTest {
    @Test
    public void clearSessionLogsOutUnregistersAndStopsTheService() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("FlutterSharedPreferences", 0);
        SharedPreferences.Editor edit = prefs.edit().putString("flutter.tema", "escuro");
        // Each of these keys gets the flutter. prefix used by Flutter's shared preferences, while
        // flutter.tema is an unrelated key that must survive the clear.
        for (String key : new String[]{"auth_token", "session_cookie", "cached_user", "my_session_id",
                "sip_ramal", "sip_pwd", "sip_display", "sip_wss", "sip_domain"}) {
            edit.putString("flutter." + key, "x");
        }
        edit.commit();
        assertTrue(SessionCleaner.instance.isLoggedIn(app));
        // The nanoTime suffix gives each run a fresh user name on the test server.
        LinphoneEngine.INSTANCE.registerAccount("sip.provider.example", "sc" + System.nanoTime(), "pw", "", 5060, false);
        Dart.settle();
        assertTrue(LinphoneEngine.INSTANCE.isRegistered());

        SessionCleaner.instance.clearSession(app, "teste");
        Dart.settle();
        // Only the theme entry is left, so every session key listed above was removed.
        assertEquals("{flutter.tema=escuro}", prefs.getAll().toString());
        assertFalse(SessionCleaner.instance.isLoggedIn(app));
        assertFalse(LinphoneEngine.INSTANCE.isRegistered());
        // The stop request reaches the service as a started-service intent with action STOP.
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(ErvoxForegroundService.class.getName(), stop.getComponent().getClassName());
        assertEquals("STOP", stop.getAction());
    }
}
