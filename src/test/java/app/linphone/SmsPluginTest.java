/*
 * Checks the SMS channel. hash gives an 11-character code built from the app signature, or null
 * when there is none. ouvir registers a one-shot receiver that forwards a single retrieved message
 * towards Dart, then clears SmsPlugin.receiver, and parar clears it early. Messages sent towards
 * Dart are captured through dart.receive.
 */
package app.linphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.common.api.Status;
import com.jallerex.ervox.Dart;

import io.flutter.plugin.common.MethodCall;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmsPluginTest {
    private static final String CH = "ervox/sms";
    private final Dart dart = new Dart();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void hashIsElevenCharactersOfTheSignatureAndNullWithoutOne() {
        // Without signing info in the package manager, hash replies null.
        assertNull(dart.call(CH, "hash", null).value);
        SigningInfo signing = new SigningInfo();
        shadowOf(signing).setSignatures(new Signature[]{new Signature("0a1b2c3d4e5f")});
        // The signature is written straight into the shadow package info so the plugin reads it as
        // the app's own.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signing;
        // Base64 of the first 9 bytes of SHA-256("com.jallerex.ervox 0a1b2c3d4e5f"), 11 characters
        assertEquals("mR0UaTF8Fe6", dart.call(CH, "hash", null).value);
    }

    /**
     * Sends the retrieval broadcast with the sender permission and a status code, where 0 means
     * success, then settles so the receiver has run before the caller asserts.
     */
    private void broadcast(int status) {
        app.sendBroadcast(new Intent("com.google.android.gms.auth.api.phone.SMS_RETRIEVED")
                .putExtra("com.google.android.gms.auth.api.phone.EXTRA_STATUS", new Status(status))
                .putExtra("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE", "<#> Codigo 4821"),
                "com.google.android.gms.auth.api.phone.permission.SEND");
        Dart.settle();
    }

    @Test
    public void ouvirForwardsOneSmsThenStopsAndPararStops() {
        List<MethodCall> toDart = dart.receive(CH);
        assertEquals(true, dart.call(CH, "ouvir", null).value);
        broadcast(0);
        assertEquals(1, toDart.size());
        assertEquals("sms", toDart.get(0).method);
        assertEquals("<#> Codigo 4821", toDart.get(0).arguments);
        // The receiver unregisters itself after the first message, so the repeat broadcast below
        // adds nothing to toDart.
        assertNull(SmsPlugin.receiver);
        broadcast(0);
        assertEquals(1, toDart.size());

        // A failed retrieval (timeout, 15) ends listening without a call towards Dart.
        assertEquals(true, dart.call(CH, "ouvir", null).value);
        broadcast(15);
        assertNull(SmsPlugin.receiver);

        assertEquals(true, dart.call(CH, "ouvir", null).value);
        assertNotNull(SmsPlugin.receiver);
        // parar stops listening and still replies true, and a later broadcast is not forwarded.
        assertEquals(true, dart.call(CH, "parar", null).value);
        assertNull(SmsPlugin.receiver);
        broadcast(0);
        assertEquals(1, toDart.size());
    }
}
