/*
 * Maps named calls onto the LinphoneEngine singleton and answers each one. handleCall reads the
 * arguments, substitutes empty strings, false or a default port for absent values, calls the
 * engine, and replies with null or the engine's return value. Any exception becomes an error reply
 * with code linphone_error. setupChannels connects handleCall for requests and
 * LinphoneEventHandler for the event stream, both on the same engine's messenger.
 */
package app.alerts;

import app.linphone.LinphoneEngine;

import kotlin.jvm.internal.Intrinsics;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public final class LinphonePlugin {
    public static final LinphonePlugin instance = new LinphonePlugin();

    public static final void handleCall(MethodCall call, MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(call, "call");
        Intrinsics.checkNotNullParameter(result, "result");
        try {
            String method = call.method;
            if (method != null) {
                // The switch compares the name's hashCode first and then confirms with equals, so
                // a different name with a colliding hash still falls through to notImplemented.
                switch (method.hashCode()) {
                    case -1412808770:
                        if (method.equals("answer")) {
                            // answer, hangup, refreshRegister, unregister and pararCampainha take
                            // no arguments and reply null once the engine call returns.
                            LinphoneEngine.INSTANCE.answerCall();
                            result.success(null);
                            return;
                        }
                        break;
                    case -1224574323:
                        if (method.equals("hangup")) {
                            LinphoneEngine.INSTANCE.hangUp();
                            result.success(null);
                            return;
                        }
                        break;
                    case -690213213:
                        if (method.equals("register")) {
                            LinphoneEngine linphoneEngine = LinphoneEngine.INSTANCE;
                            // Missing credentials become empty strings rather than null, so the
                            // engine always receives non-null text.
                            String domain = call.argument("domain");
                            if (domain == null) {
                                domain = "";
                            }
                            String username = call.argument("username");
                            if (username == null) {
                                username = "";
                            }
                            String password = call.argument("password");
                            if (password == null) {
                                password = "";
                            }
                            String displayName = call.argument("displayName");
                            if (displayName == null) {
                                displayName = "";
                            }
                            Integer port = call.argument("port");
                            // An absent port defaults to 5060. A port sent as a non-integer type
                            // throws ClassCastException, which the outer catch reports as
                            // linphone_error.
                            linphoneEngine.registerAccount(domain, username, password, displayName, port != null ? port.intValue() : 5060, false);
                            result.success(null);
                            return;
                        }
                        break;
                    case 301341516:
                        if (method.equals("isRegistered")) {
                            // Replies with the engine's own registration value instead of null.
                            result.success(LinphoneEngine.INSTANCE.isRegistered());
                            return;
                        }
                        break;
                    case 658643614:
                        if (method.equals("refreshRegister")) {
                            LinphoneEngine.INSTANCE.refreshRegisters();
                            result.success(null);
                            return;
                        }
                        break;
                    case 836015164:
                        if (method.equals("unregister")) {
                            LinphoneEngine.INSTANCE.disableRegister();
                            result.success(null);
                            return;
                        }
                        break;
                    case 1175373420:
                        if (method.equals("pararCampainha")) {
                            LinphoneEngine.INSTANCE.stopRinging();
                            result.success(null);
                            return;
                        }
                        break;
                    case 3045982:
                        if (method.equals("call")) {
                            LinphoneEngine linphoneEngine = LinphoneEngine.INSTANCE;
                            String target = call.argument("target");
                            // An absent target becomes an empty string before the call is started.
                            linphoneEngine.placeCall(target == null ? "" : target, null, false);
                            result.success(null);
                            return;
                        }
                        break;
                    case 174177366:
                        if (method.equals("callGravando")) {
                            LinphoneEngine linphoneEngine = LinphoneEngine.INSTANCE;
                            String target = call.argument("target");
                            if (target == null) {
                                target = "";
                            }
                            // Unlike target, path is passed through as given and may be null.
                            linphoneEngine.placeCall(target, call.argument("path"), Intrinsics.areEqual(call.argument("entrega"), Boolean.TRUE));
                            result.success(null);
                            return;
                        }
                        break;
                    case 965142845:
                        if (method.equals("setSpeaker")) {
                            LinphoneEngine linphoneEngine = LinphoneEngine.INSTANCE;
                            Boolean on = call.argument("on");
                            // setSpeaker, setHold and setMute treat an absent flag as false, so
                            // omitting it switches the feature off.
                            linphoneEngine.setSpeakerphone(on != null ? on.booleanValue() : false);
                            result.success(null);
                            return;
                        }
                        break;
                    case 1246983633:
                        if (method.equals("sendDtmf")) {
                            LinphoneEngine linphoneEngine = LinphoneEngine.INSTANCE;
                            String digit = call.argument("digit");
                            // A missing digit is sent as an empty string.
                            linphoneEngine.sendDtmf(digit != null ? digit : "");
                            result.success(null);
                            return;
                        }
                        break;
                    case 1828043245:
                        if (method.equals("adicionarGrupo")) {
                            LinphoneEngine linphoneEngine = LinphoneEngine.INSTANCE;
                            String target = call.argument("target");
                            // Replies with whatever addParticipant returns for the target.
                            result.success(linphoneEngine.addParticipant(target == null ? "" : target));
                            return;
                        }
                        break;
                    case 1984635969:
                        if (method.equals("setHold")) {
                            LinphoneEngine linphoneEngine = LinphoneEngine.INSTANCE;
                            Boolean hold = call.argument("hold");
                            linphoneEngine.setCallPaused(hold != null ? hold.booleanValue() : false);
                            result.success(null);
                            return;
                        }
                        break;
                    case 1984790939:
                        if (method.equals("setMute")) {
                            LinphoneEngine linphoneEngine = LinphoneEngine.INSTANCE;
                            Boolean muted = call.argument("muted");
                            linphoneEngine.setMicMuted(muted != null ? muted.booleanValue() : false);
                            result.success(null);
                            return;
                        }
                        break;
                }
            }
            // Reached for a null method name or for one that matched no case.
            result.notImplemented();
        } catch (Exception e) {
            // The exception message may be null, and no details object is sent.
            result.error("linphone_error", e.getMessage(), null);
        }
    }

    /**
     * No calls or events are handled until this runs with the engine; both channel names share one
     * messenger.
     */
    public final void setupChannels(FlutterEngine engine) {
        Intrinsics.checkNotNullParameter(engine, "engine");
        BinaryMessenger binaryMessenger = engine.getDartExecutor().getBinaryMessenger();
        Intrinsics.checkNotNullExpressionValue(binaryMessenger, "getBinaryMessenger(...)");
        new MethodChannel(binaryMessenger, "ervox/linphone").setMethodCallHandler((call, result) -> handleCall(call, result));
        // Event subscriptions go to a single LinphoneEventHandler, which hands the sink to
        // LinphoneEngine.
        new EventChannel(binaryMessenger, "ervox/linphone_events").setStreamHandler(new LinphoneEventHandler());
    }
}
