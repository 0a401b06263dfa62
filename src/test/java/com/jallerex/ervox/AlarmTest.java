/*
 * Checks the alarm and lost-phone screens, AlarmeActivity, and the wrong-PIN counter kept in
 * Flutter preferences by the device-admin receiver. started takes the next activity intent the app
 * launched and builds that screen. texts joins the text of every child view with '|'. The tests
 * cover the third failed PIN, resets, the disable warning, the loud alarm's three-minute timeout,
 * one screen replacing another, and dismiss releasing the media player.
 */
package com.jallerex.ervox;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.app.admin.*;
import android.content.*;
import android.media.*;
import android.os.*;
import android.view.*;
import android.widget.*;

import java.time.Duration;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.*;

/** Jobs 4 and 5: the anti-theft screen and the wrong-PIN count. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    /**
     * Text shown when no message is stored or the given message is blank.
     */
    static final String DEFAULT = "Perdi este celular. Se você encontrou, por favor entre em contato para a devolução. Muito obrigado!";
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);

    /** Starts the screen that the app asked Android for. */
    ActivityController<AlarmeActivity> started() {
        // Fails if the app started no activity or started a different one.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmeActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AlarmeActivity.class, intent).setup();
    }

    static ViewGroup root(Activity a) {
        // The screen's layout is the first child of the content view; texts casts each of its
        // children to TextView, so any other child view would throw.
        return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    static String texts(Activity a) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < root(a).getChildCount(); i++) s.append(((TextView) root(a).getChildAt(i)).getText()).append('|');
        return s.toString();
    }

    /**
     * Feeds the device-admin intent straight to onReceive, as the system does after a PIN attempt.
     */
    void pin(ErvoxDeviceAdmin admin, String action) {
        admin.onReceive(app, new Intent(action));
    }

    @Test
    public void thirdWrongPinOpensLostPhoneScreenWhoseButtonCallsTheOwner() {
        prefs.edit().putString("flutter.antifurto_mensagem", "Devolva, por favor").putString("flutter.antifurto_fone", "11 5555-0000")
                .putString("flutter.antifurto_ramal", "2001").commit();
        ErvoxDeviceAdmin admin = new ErvoxDeviceAdmin();
        pin(admin, DeviceAdminReceiver.ACTION_PASSWORD_FAILED);
        pin(admin, DeviceAdminReceiver.ACTION_PASSWORD_FAILED);
        // Two failures start nothing; the third opens the screen and writes the counter back as
        // "0".
        assertNull(shadowOf(app).peekNextStartedActivity());
        pin(admin, DeviceAdminReceiver.ACTION_PASSWORD_FAILED);
        assertEquals("0", prefs.getString("flutter.pin_errado_n", null));

        ActivityController<AlarmeActivity> screen = started();
        assertEquals("🔒 ERVOX|Devolva, por favor|Achou este celular? Fale com o dono para devolver:|📞 Ligar para o dono (ACMEFONE)|",
                texts(screen.get()));
        long now = System.currentTimeMillis();
        // The fourth child is the call-the-owner button, shown because a ramal is stored.
        root(screen.get()).getChildAt(3).performClick();
        assertEquals("2001", prefs.getString("flutter.ligar_ramal_pendente", null));
        long window = prefs.getLong("flutter.entrega_ate", 0) - now;
        // The delivery deadline is ten minutes, 600000 ms, after the click; the upper bound leaves
        // 5 s of slack for test run time.
        assertTrue(window >= 600_000 && window < 605_000);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The lost-phone screen is persistent: it stays after 3 minutes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertFalse(screen.get().isFinishing());
    }

    @Test
    public void goodUnlockResetsCountAndDisableRequestWarns() {
        ErvoxDeviceAdmin admin = new ErvoxDeviceAdmin();
        pin(admin, DeviceAdminReceiver.ACTION_PASSWORD_FAILED);
        pin(admin, DeviceAdminReceiver.ACTION_PASSWORD_FAILED);
        // A successful unlock resets the count, so two more failures stay below three and start
        // nothing.
        pin(admin, DeviceAdminReceiver.ACTION_PASSWORD_SUCCEEDED);
        pin(admin, DeviceAdminReceiver.ACTION_PASSWORD_FAILED);
        pin(admin, DeviceAdminReceiver.ACTION_PASSWORD_FAILED);
        assertNull(shadowOf(app).peekNextStartedActivity());
        // An unreadable count counts as 0.
        prefs.edit().putString("flutter.pin_errado_n", "x").commit();
        pin(admin, DeviceAdminReceiver.ACTION_PASSWORD_FAILED);
        assertEquals("1", prefs.getString("flutter.pin_errado_n", null));

        CharSequence[] warning = new CharSequence[1];
        // An ordered broadcast lets the final receiver read the result extras in which the admin
        // receiver puts its disable warning.
        app.sendOrderedBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLE_REQUESTED)
                .setClass(app, ErvoxDeviceAdmin.class), null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                warning[0] = getResultExtras(true).getCharSequence(DeviceAdminReceiver.EXTRA_DISABLE_WARNING);
            }
        }, null, 0, null, null);
        Dart.settle();
        assertEquals("Desligar a proteção contra roubo do ERVOX deixa o celular sem bloqueio, localização e apagamento à distância.",
                String.valueOf(warning[0]));
    }

    @Test
    public void loudAlarmIgnoresBackAndClosesAfterThreeMinutes() {
        AlarmeActivity.companion.trigger(app, "Alerta de teste", false, false, "11 5555-0000", "2001");
        AlarmeActivity alarm = started().get();
        assertEquals("⚠ ERVOX|Alerta de teste|", texts(alarm));
        // Back is ignored; the screen closes on its own timer between 179 and 181 seconds.
        alarm.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(179));
        assertFalse(alarm.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(alarm.isFinishing());
    }

    @Test
    public void aNewAlarmTakesOverTheScreenAndTheOldTimerSparesIt() {
        AlarmeActivity.companion.trigger(app, "Alerta de teste", false, false, null, null);
        ActivityController<AlarmeActivity> screen = started();
        AntiTheft.INSTANCE.startMessageDelivery(app);
        // Handing the lost-phone intent to the open alarm closes that alarm and starts a new
        // screen.
        screen.newIntent(shadowOf(app).getNextStartedActivity());
        assertTrue(screen.get().isFinishing());
        ActivityController<AlarmeActivity> lostPhone = started();
        screen.pause().stop().destroy();
        assertEquals("🔒 ERVOX|" + DEFAULT + "|", texts(lostPhone.get()));
        // Four minutes pass after the old screen is destroyed, and its timer does not close the
        // lost-phone screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertFalse(lostPhone.get().isFinishing());

    }

    @Test
    public void withoutMessageOrExtensionShowsDefaultTextOnlyAndDismissFreesPlayer() {
        AntiTheft.INSTANCE.startMessageDelivery(app);
        AlarmeActivity screen = started().get();
        assertEquals("🔒 ERVOX|" + DEFAULT + "|", texts(screen));
        // A whitespace-only message falls back to the default text, and a whitespace-only ramal
        // shows no call button.
        AlarmeActivity.companion.trigger(app, " \n", false, false, null, "  ");
        AlarmeActivity blank = started().get();
        assertEquals("⚠ ERVOX|" + DEFAULT + "|", texts(blank));

        MediaPlayer player = new MediaPlayer();
        shadowOf(player).setState(ShadowMediaPlayer.State.STARTED);
        AlarmeActivity.setAlarmPlayer(player);
        // dismiss finishes the screen, releases the player so it reaches END, and clears both
        // static references.
        AlarmeActivity.companion.dismiss();
        assertTrue(blank.isFinishing());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertNull(AlarmeActivity.getAlarmPlayer());
        assertNull(AlarmeActivity.getActiveInstance());
    }
}
