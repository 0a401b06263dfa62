package app.linphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.jallerex.ervox.Dart;
import com.jallerex.ervox.MainActivity;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;

/** The SIP phone through the ervox/linphone channels that MainActivity registers. */
@RunWith(RobolectricTestRunner.class)
public class LinphoneEngineTest {
    private static final String CH = "ervox/linphone";
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    private Dart dart;
    private List<Object> events;

    @Before
    public void freshEngine() throws Exception {
        Dart.freshEngine();
        LinphoneEngine.INSTANCE.initCore(app);
        dart = new Dart();
        events = dart.listen("ervox/linphone_events");
    }

    private static Map<String, Object> args(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private Dart.Reply call(String method, Object... kv) {
        Dart.Reply r = dart.call(CH, method, args(kv));
        Dart.settle();
        return r;
    }

    /** The events since the last look, as "type/state[/message]" (calls: state/direction/user). */
    private List<String> drain() {
        List<String> out = new ArrayList<>();
        for (Object o : events) {
            Map<?, ?> e = (Map<?, ?>) o;
            Object type = e.get("type");
            out.add(type.equals("call") ? "call/" + e.get("state") + "/" + e.get("direction") + "/" + e.get("remote_username")
                    : type.equals("grupo") ? "grupo/" + e.get("ativo") + "/" + e.get("membros")
                    : "registration/" + e.get("state") + "/" + e.get("message"));
        }
        events.clear();
        return out;
    }

    private static List<String> sip() {
        return ShadowLog.getLogsForTag("Linphone").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    private void registerOk(String domain) {
        call("register", "domain", domain, "username", "u" + System.nanoTime(), "password", "pw");
        drain();
    }

    @Test
    public void registerNoopRefreshUnregisterAndChannelErrors() {
        String user = "r" + System.nanoTime() % 100000;
        assertEquals("success", call("register", "domain", "sip.a.example", "username", user, "password", "pw").kind);
        assertEquals(List.of("registration/registering/Registration in progress",
                "registration/registered/Registration successful"), drain());
        assertTrue(sip().contains("REGISTER sip:sip.a.example:5060;transport=tcp From: sip:" + user + "@sip.a.example"));
        assertEquals(true, call("isRegistered").value);

        call("register", "domain", "sip.a.example", "username", user, "password", "pw");
        assertEquals(List.of("registration/registered/noop_resync"), drain());
        call("refreshRegister");
        assertEquals(List.of("registration/registering/Registration in progress",
                "registration/registered/Registration successful"), drain());
        call("unregister");
        assertEquals(List.of("registration/unregistered/Unregistration done"), drain());
        assertEquals(false, call("isRegistered").value);

        call("register", "domain", "sip.a.example", "username", user + "p", "password", "", "port", 5080);
        assertTrue(sip().contains("REGISTER sip:sip.a.example:5080;transport=tcp From: sip:" + user + "p@sip.a.example"));
        assertEquals(List.of("registration/registering/Registration in progress",
                "registration/failed/Unauthorized"), drain());

        Dart.Reply bad = call("register", "domain", "sip.a.example", "username", user, "password", "pw", "port", "5080");
        assertEquals("error", bad.kind);
        assertEquals("linphone_error", bad.code);
        assertEquals("notImplemented", call("transferir").kind);
    }

    @Test
    public void callReplayControlsAndHangup() {
        registerOk("sip.b.example");
        call("call", "target", "1002");
        assertEquals(List.of("call/OutgoingInit/outgoing/1002", "call/OutgoingProgress/outgoing/1002",
                "call/OutgoingRinging/outgoing/1002", "call/Connected/outgoing/1002",
                "call/StreamsRunning/outgoing/1002"), drain());

        events = dart.listen("ervox/linphone_events");
        Dart.settle();
        assertEquals(List.of("registration/registered/replay", "call/StreamsRunning/outgoing/1002"), drain());

        call("setMute", "muted", true);
        assertTrue(audio.isMicrophoneMute());
        call("setSpeaker", "on", true);
        assertTrue(audio.isSpeakerphoneOn());
        call("setHold", "hold", true);
        assertEquals(List.of("call/Pausing/outgoing/1002", "call/Paused/outgoing/1002"), drain());
        call("setHold", "hold", false);
        assertEquals(List.of("call/Resuming/outgoing/1002", "call/StreamsRunning/outgoing/1002"), drain());
        call("sendDtmf", "digit", "7");
        assertTrue(sip().contains("DTMF 7 to sip:1002@sip.b.example"));

        call("hangup");
        assertEquals(List.of("call/End/outgoing/1002", "call/Released/outgoing/1002"), drain());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }

    @Test
    public void callGravandoRecordsAndSendsDeliveryHeader() {
        registerOk("sip.c.example");
        File rec = new File(app.getFilesDir(), "gravacoes/" + System.nanoTime() + ".wav");
        call("callGravando", "target", "1004", "path", rec.getPath(), "entrega", true);
        assertTrue(sip().contains("INVITE sip:1004@sip.c.example X-Ervox-Entrega: 1"));
        assertTrue(drain().contains("call/StreamsRunning/outgoing/1004"));
        assertTrue(rec.isFile());
        call("hangup");
    }

    @Test
    public void incomingCallOpensMainActivityRingsAndIsAnswered() {
        registerOk("sip.d.example");
        Core.callIn("Ana <sip:2001@sip.d.example>", Collections.emptyMap());
        Dart.settle();
        Dart.settle();
        assertEquals(List.of("call/IncomingReceived/incoming/2001"), drain());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("ervox_incoming_call", false));
        assertEquals("Ana", started.getStringExtra("ervox_caller_name"));
        assertEquals("2001", started.getStringExtra("ervox_caller_number"));
        assertEquals(AudioManager.MODE_RINGTONE, audio.getMode());

        call("pararCampainha");
        assertTrue(audio.getMode() != AudioManager.MODE_RINGTONE);
        call("answer");
        assertEquals(List.of("call/Connected/incoming/2001", "call/StreamsRunning/incoming/2001"), drain());
        call("hangup");
    }

    @Test
    public void aSecondCallThatEndsLeavesTheFirstOneInControl() {
        registerOk("sip.f.example");
        call("call", "target", "1002");
        Call second = Core.callIn("Bia <sip:2002@sip.f.example>", Collections.emptyMap());
        Dart.settle();
        // The caller gives up before it is answered.
        second.terminate();
        Dart.settle();
        call("sendDtmf", "digit", "5");
        assertTrue(sip().contains("DTMF 5 to sip:1002@sip.f.example"));
        call("hangup");
    }

    @Test
    public void adicionarGrupoMakesAConferenceOfBothCalls() {
        registerOk("sip.e.example");
        call("call", "target", "1002");
        drain();
        assertEquals(true, call("adicionarGrupo", "target", "1003").value);
        List<String> group = drain();
        assertEquals("grupo/true/[{numero=1002, nome=1002, estado=StreamsRunning}, "
                + "{numero=1003, nome=1003, estado=StreamsRunning}]", group.get(group.size() - 1));
        assertTrue(sip().contains("INVITE sip:1003@sip.e.example"));

        call("hangup");
        assertTrue(drain().containsAll(List.of("call/Released/outgoing/1002", "call/Released/outgoing/1003")));
    }

    @Test
    public void tlsHostFallsBackToTlsAndANetworkChangeReregisters() {
        String user = "t" + System.nanoTime() % 100000;
        call("register", "domain", "sip.example", "username", user, "password", "");
        String tcp = "REGISTER sip:sip.example:5060;transport=tcp From: sip:" + user + "@sip.example";
        String tls = "REGISTER sip:sip.example:5070;transport=tls From: sip:" + user + "@sip.example";
        // TCP again after 3 s and 6 more, then TLS 1.5 s after the third failure (at 10.5 s).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(List.of(tcp, tcp, tcp), sip().stream().filter(s -> s.contains(user)).collect(Collectors.toList()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(tls, sip().get(sip().size() - 1));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        ConnectivityManager.NetworkCallback cb = shadowOf(cm).getNetworkCallbacks().iterator().next();
        cb.onAvailable(ShadowNetwork.newInstance(1));
        cb.onAvailable(ShadowNetwork.newInstance(2));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertEquals(tls, sip().get(sip().size() - 1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(tcp, sip().get(sip().size() - 1));
    }
}
