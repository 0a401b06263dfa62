/*
 * Checks call blocking and the Decline action of the direct-call notification. screen passes a
 * call to the screening service and reads its response back from the shadow. Blocked incoming
 * numbers are logged and raise notification 8813, whose Liberar action removes that number from
 * the JSON list in preferences. The last test registers a SIP account, takes two incoming calls
 * and checks that Decline ends only the call it is tagged with.
 */
package com.jallerex.ervox;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.*;
import android.service.notification.*;
import android.telecom.*;

import app.linphone.LinphoneEngine;

import java.util.Collections;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.*;
import org.robolectric.shadows.*;

/** Jobs 6 and 7: call blocking and the direct call's Decline. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
    final NotificationManager nm = app.getSystemService(NotificationManager.class);
    /**
     * One screening service per test instance; each screen call overwrites the last recorded
     * response.
     */
    final ErvoxCallScreeningService screening = Robolectric.buildService(ErvoxCallScreeningService.class).create().get();

    /** Screens a call as telecom does; gives the response, or null when the call was let through. */
    CallScreeningService.CallResponse screen(String number, int direction) {
        screening.onScreenCall(CallDetailsBuilder.newBuilder().setHandle(Uri.parse("tel:" + number)).setCallDirection(direction).build());
        CallScreeningService.CallResponse r = ((ShadowCallScreeningService) Shadow.extract(screening))
                .getLastRespondToCallInput().get().getCallResponse();
        // Returning null when the call is allowed lets the tests use assertNull for let-through
        // calls.
        return r.getDisallowCall() ? r : null;
    }

    @Test
    public void listedIncomingNumberIsRejectedAndItsNotificationReleasesIt() throws Exception {
        prefs.edit().putString("flutter.bloqueio_numeros", "[\"+55 11 5555-0001\", \"900\"]").commit();
        // "+5511555500 01" matches the stored "+55 11 5555-0001", so spaces and dashes are ignored
        // when comparing.
        CallScreeningService.CallResponse r = screen("+5511555500 01", Call.Details.DIRECTION_INCOMING);
        assertTrue(r.getRejectCall());
        // The rejected call still goes to the call log.
        assertFalse(r.getSkipCallLog());
        assertTrue(prefs.getString("flutter.bloqueio_registro", "").contains("\"numero\":\"+5511555500 01\""));
        Notification n = shadowOf(nm).getNotification(8813);
        assertEquals("Liberar", n.actions[0].title);

        n.actions[0].actionIntent.send();
        Dart.settle();
        // Liberar removes only the blocked number, keeps "900", cancels the notification, and the
        // same number is then let through.
        assertEquals("[\"900\"]", prefs.getString("flutter.bloqueio_numeros", null));
        assertNull(shadowOf(nm).getNotification(8813));
        assertNull(screen("+5511555500 01", Call.Details.DIRECTION_INCOMING));
    }

    @Test
    public void unlistedOutgoingAndNumberlessReleaseChangeNothing() {
        prefs.edit().putString("flutter.bloqueio_numeros", "[\"900\"]").commit();
        assertNull(screen("901", Call.Details.DIRECTION_INCOMING));
        // Listed numbers are screened only on incoming calls; an outgoing call to 900 passes and
        // no notification appears.
        assertNull(screen("900", Call.Details.DIRECTION_OUTGOING));
        assertEquals(0, nm.getActiveNotifications().length);
        assertNotNull(screen("900", Call.Details.DIRECTION_INCOMING));
        // A release broadcast with no number leaves the list and the notification as they are.
        app.sendBroadcast(new Intent("com.jallerex.ervox.BLOQUEIO_LIBERAR").setPackage(app.getPackageName()));
        Dart.settle();
        assertEquals("[\"900\"]", prefs.getString("flutter.bloqueio_numeros", null));
        assertNotNull(shadowOf(nm).getNotification(8813));
    }

    static void settleUntil(java.util.function.BooleanSupplier done) {
        // Runs at most 200 settle rounds and stops early once done is true; it does not fail by
        // itself, so callers assert afterwards.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Dart.settle();
    }

    @Test
    public void declineRemovesCallNotificationAndRejectsTheCall() throws Exception {
        // The nanoTime remainder gives a fresh numeric user name for each run.
        LinphoneEngine.INSTANCE.registerAccount("pbx.example", "6" + System.nanoTime() % 100000000, "s3", "", 5060, false);
        settleUntil(LinphoneEngine.INSTANCE::isRegistered);
        org.linphone.core.Call call = org.linphone.core.Core.callIn("Bia <sip:3001@pbx.example>", Collections.emptyMap());
        org.linphone.core.Call other = org.linphone.core.Core.callIn("sip:3002@pbx.example", Collections.emptyMap());
        Dart.settle();
        String id = call.getCallLog().getCallId();
        StatusBarNotification shown = null;
        // Call notifications are tagged with the call id, which is how the one for Bia's call is
        // found among the two.
        for (StatusBarNotification s : nm.getActiveNotifications()) if (id.equals(s.getTag())) shown = s;
        assertEquals("Chamada de Bia", shown.getNotification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals(2, nm.getActiveNotifications().length);

        // Without call_id nothing happens.
        app.sendBroadcast(new Intent("com.jallerex.ervox.DIRECT_CALL_DECLINE").setPackage(app.getPackageName()));
        Dart.settle();
        assertEquals(2, nm.getActiveNotifications().length);

        try {
            Notification.Action decline = shown.getNotification().actions[0];
            assertEquals("Recusar", decline.title);
            decline.actionIntent.send();
            settleUntil(() -> call.getState() == org.linphone.core.Call.State.Released);
            assertEquals(org.linphone.core.Call.State.Released, call.getState());
            // Only the tagged call is released; the other keeps ringing and keeps its own
            // notification.
            assertEquals(org.linphone.core.Call.State.IncomingReceived, other.getState());
            assertEquals(1, nm.getActiveNotifications().length);
            assertNotEquals(id, nm.getActiveNotifications()[0].getTag());
        } finally {
            // Both calls are terminated even if an assertion failed, so no live call is left in
            // the engine.
            other.terminate();
            call.terminate();
            Dart.settle();
        }
    }
}
