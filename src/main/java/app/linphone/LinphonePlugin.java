/*
 * Connects two Flutter platform channels to the LinphoneEngine singleton. handleMethodCall
 * dispatches each call on the method channel by name, and the event channel's listen state decides
 * which sink the engine sends events to. registerChannels must run on a FlutterEngine before Dart
 * can reach either channel. After that, each method call becomes one engine call, with any missing
 * argument replaced by a default. An Exception thrown by the engine reaches Dart as a
 * "linphone_error" error, with the exception message.
 */
package app.linphone;

import kotlin.jvm.internal.Intrinsics;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Registra os canais `ervox/linphone` (métodos) e `ervox/linphone_events` (eventos),
 * repassando as chamadas ao LinphoneEngine.
 */
public final class LinphonePlugin {
    /**
     * Shared instance used to call registerChannels; dispatch itself is static, so the channel
     * handler keeps no per-instance state.
     */
    public static final LinphonePlugin instance = new LinphonePlugin();

    /**
     * Answers every call exactly once: success (null for commands, a value for the two queries),
     * notImplemented for names no case accepts, or error when an engine call throws an Exception.
     */
    public static final void handleMethodCall(MethodCall call, MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(call, "call");
        Intrinsics.checkNotNullParameter(result, "result");
        try {
            String str = call.method;
            if (str != null) {
                // Each case matches a name's hash and then confirms it with equals, so a different
                // name with the same hash breaks out to notImplemented instead of running the
                // wrong command.
                switch (str.hashCode()) {
                    case -1412808770:
                        if (!str.equals("answer")) {
                            break;
                        } else {
                            LinphoneEngine.INSTANCE.answerCall();
                            result.success(null);
                            return;
                        }
                    case -1224574323:
                        if (!str.equals("hangup")) {
                            break;
                        } else {
                            LinphoneEngine.INSTANCE.hangUp();
                            result.success(null);
                            return;
                        }
                    case -690213213:
                        if (!str.equals("register")) {
                            break;
                        } else {
                            // Missing or null string arguments become "", so registerAccount never
                            // receives a null string.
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
                            // Example: {"domain":"d","username":"u"} with no port registers with
                            // password "", displayName "" and port 5060; the last argument is
                            // always false from this channel.
                            LinphoneEngine.INSTANCE.registerAccount(domain, username, password, displayName, port != null ? port.intValue() : 5060, false);
                            result.success(null);
                            return;
                        }
                    case 658643614:
                        if (!str.equals("refreshRegister")) {
                            break;
                        } else {
                            LinphoneEngine.INSTANCE.refreshRegisters();
                            result.success(null);
                            return;
                        }
                    case 836015164:
                        if (!str.equals("unregister")) {
                            break;
                        } else {
                            LinphoneEngine.INSTANCE.disableRegister();
                            result.success(null);
                            return;
                        }
                    case 965142845:
                        if (!str.equals("setSpeaker")) {
                            break;
                        } else {
                            Boolean on = call.argument("on");
                            // An absent or null "on" turns the speaker off rather than leaving it
                            // as it was.
                            LinphoneEngine.INSTANCE.setSpeakerphone(on != null ? on.booleanValue() : false);
                            result.success(null);
                            return;
                        }
                    case 1246983633:
                        if (!str.equals("sendDtmf")) {
                            break;
                        } else {
                            String digit = call.argument("digit");
                            if (digit == null) {
                                digit = "";
                            }
                            LinphoneEngine.INSTANCE.sendDtmf(digit);
                            result.success(null);
                            return;
                        }
                    case 1828043245:
                        if (!str.equals("adicionarGrupo")) {
                            break;
                        } else {
                            String target = call.argument("target");
                            if (target == null) {
                                target = "";
                            }
                            // Unlike the other commands, the value returned by addParticipant goes
                            // straight back to Dart.
                            result.success(LinphoneEngine.INSTANCE.addParticipant(target));
                            return;
                        }
                    case 1984635969:
                        if (!str.equals("setHold")) {
                            break;
                        } else {
                            Boolean hold = call.argument("hold");
                            // A missing "hold" resumes the call (false), the same defaulting rule
                            // as setSpeaker.
                            LinphoneEngine.INSTANCE.setCallPaused(hold != null ? hold.booleanValue() : false);
                            result.success(null);
                            return;
                        }
                    case 1984790939:
                        if (!str.equals("setMute")) {
                            break;
                        } else {
                            Boolean muted = call.argument("muted");
                            // A missing "muted" unmutes the microphone.
                            LinphoneEngine.INSTANCE.setMicMuted(muted != null ? muted.booleanValue() : false);
                            result.success(null);
                            return;
                        }
                    case 3045982:
                        if (!str.equals("call")) {
                            break;
                        } else {
                            String target = call.argument("target");
                            if (target == null) {
                                target = "";
                            }
                            // A plain call passes a null path and false; only callGravando
                            // supplies these two arguments.
                            LinphoneEngine.INSTANCE.placeCall(target, null, false);
                            result.success(null);
                            return;
                        }
                    case 174177366:
                        if (!str.equals("callGravando")) {
                            break;
                        } else {
                            String target = call.argument("target");
                            if (target == null) {
                                target = "";
                            }
                            // "path" is forwarded as is and may be null; "entrega" counts as true
                            // only when it is exactly Boolean true, so a missing value, false or
                            // the string "true" all give false.
                            LinphoneEngine.INSTANCE.placeCall(target, call.argument("path"), Intrinsics.areEqual(call.argument("entrega"), true));
                            result.success(null);
                            return;
                        }
                    case 301341516:
                        if (!str.equals("isRegistered")) {
                            break;
                        } else {
                            // Boxes the engine's registration state so Dart receives a bool.
                            result.success(Boolean.valueOf(LinphoneEngine.INSTANCE.isRegistered()));
                            return;
                        }
                }
            }
            // Reached for a null method name and for any name that no case fully matched.
            result.notImplemented();
        } catch (Exception e) {
            // Only Exception is caught; the message sent to Dart may be null.
            result.error("linphone_error", e.getMessage(), null);
        }
    }

    /**
     * Both channels are created on the same binary messenger, so Dart must use these exact channel
     * names.
     */
    public final void registerChannels(FlutterEngine engine) {
        Intrinsics.checkNotNullParameter(engine, "engine");
        BinaryMessenger messenger = engine.getDartExecutor().getBinaryMessenger();
        Intrinsics.checkNotNullExpressionValue(messenger, "getBinaryMessenger(...)");

        // The handler only forwards to the static dispatcher.
        new MethodChannel(messenger, "ervox/linphone").setMethodCallHandler((call, result) -> handleMethodCall(call, result));

        // The engine holds the sink only between onListen and onCancel; on cancel it is set to
        // null, and a new listen replaces it.
        new EventChannel(messenger, "ervox/linphone_events").setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) {
                LinphoneEngine.INSTANCE.setEventSink(events);
            }

            @Override
            public void onCancel(Object arguments) {
                LinphoneEngine.INSTANCE.setEventSink(null);
            }
        });
    }
}
