/*
 * Checks how per-category volume choices map onto notification channels. Raising a category to
 * alto creates its own channel with a raw sound. Setting it back to baixo deletes that channel.
 * loadSettings and loadVolumeLabels read back the stored levels and the channel id in use for each
 * category.
 */
package app.linphone;

import static org.junit.Assert.*;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationSoundManagerTest {
    @Test
    public void volumeGetsItsOwnChannelAndBackToDefaultDeletesIt() {
        Context ctx = RuntimeEnvironment.getApplication();
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        NotificationSoundManager m = NotificationSoundManager.INSTANCE;
        // Defaults before any change: baixo for mensagem and aviso, alto for geral.
        assertEquals("{mensagem=baixo, aviso=baixo, geral=alto}", m.loadSettings(ctx).toString());
        // Vibration is turned off on the default message channel so that the later shouldVibrate
        // check shows the loud channel takes this setting from it.
        nm.getNotificationChannel("ervox_msg_v1").enableVibration(false);

        // The unknown key outro is ignored, and the unknown level enorme leaves aviso at baixo.
        Map after = m.applyVolumeSettings(ctx, Map.of("mensagem", "alto", "aviso", "enorme", "outro", "medio"));
        assertEquals("{mensagem=alto, aviso=baixo, geral=alto}", after.toString());
        assertEquals(after, m.loadSettings(ctx));
        NotificationChannel alto = nm.getNotificationChannel("ervox_msg_alto_v1");
        assertEquals("android.resource://com.jallerex.ervox/raw/ervox_msg_alto", alto.getSound().toString());
        assertFalse(alto.shouldVibrate());
        assertEquals("{mensagem=ervox_msg_alto_v1, aviso=ervox_aviso_v1, geral=ervox_messages_v4}",
                m.loadVolumeLabels(ctx).toString());

        // Going back to baixo removes the loud channel and points the label back at ervox_msg_v1.
        m.applyVolumeSettings(ctx, Map.of("mensagem", "baixo"));
        assertNull(nm.getNotificationChannel("ervox_msg_alto_v1"));
        assertNotNull(nm.getNotificationChannel("ervox_msg_v1"));
        assertEquals("ervox_msg_v1", m.loadVolumeLabels(ctx).get("mensagem"));
    }
}
