/*
 * Starts MainActivity through the Dart harness and checks two things. Each of the four channels
 * answers a known method with success and an unknown one with notImplemented. ApkInstaller's
 * confirmNow is true while the activity is resumed and false after pause.
 */
package com.jallerex.ervox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.alerts.ApkInstaller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void registersTheFourChannelsAndConfirmNowFollowsResumeAndPause() {
        Dart dart = new Dart();
        String[][] known = {{"ervox/linphone", "isRegistered"}, {"ervox/pasta_musicas", "precisaPermissao"},
                {"ervox/sms", "parar"}, {"ervox/wifi", "conexao"}};
        for (String[] channel : known) {
            assertEquals(channel[0], "success", dart.call(channel[0], channel[1], null).kind);
            assertEquals(channel[0], "notImplemented", dart.call(channel[0], "inexistente", null).kind);
        }
        // setup() leaves the activity resumed, so confirmNow is already true here.
        assertTrue(ApkInstaller.INSTANCE.getConfirmNow());
        dart.controller.pause();
        assertFalse(ApkInstaller.INSTANCE.getConfirmNow());
        dart.controller.resume();
        assertTrue(ApkInstaller.INSTANCE.getConfirmNow());
    }
}
