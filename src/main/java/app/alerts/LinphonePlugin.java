/*
 * Maps named calls onto the LinphoneEngine singleton and answers each one. handleCall reads the
 * arguments, substitutes empty strings, false or a default port for absent values, calls the
 * engine, and replies with null or the engine's return value. Any exception becomes an error reply
 * with code linphone_error. setupChannels connects handleCall for requests and
 * LinphoneEventHandler for the event stream, both on the same engine's messenger.
 */
package app.alerts;

import app.linphone.LinphoneEngine;

import P5.l_2;

import y5.b_2;
import y5.c_2;
import y5.i_2;
import y5.j_2;

public final class LinphonePlugin {
    public static final LinphonePlugin instance = new LinphonePlugin();

    public static final void handleCall(i_2 call, j_2.d_2 result) {
        l_2.e(call, "call");
        l_2.e(result, "result");
        try {
            String method = call.a;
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
                            String domain = (String) call.a("domain");
                            if (domain == null) {
                                domain = "";
                            }
                            String username = (String) call.a("username");
                            if (username == null) {
                                username = "";
                            }
                            String password = (String) call.a("password");
                            if (password == null) {
                                password = "";
                            }
                            String displayName = (String) call.a("displayName");
                            if (displayName == null) {
                                displayName = "";
                            }
                            Integer port = (Integer) call.a("port");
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
                            String target = (String) call.a("target");
                            // An absent target becomes an empty string before the call is started.
                            linphoneEngine.placeCall(target == null ? "" : target, null, false);
                            result.success(null);
                            return;
                        }
                        break;
                    case 174177366:
                        if (method.equals("callGravando")) {
                            LinphoneEngine linphoneEngine = LinphoneEngine.INSTANCE;
                            String target = (String) call.a("target");
                            if (target == null) {
                                target = "";
                            }
                            // Unlike target, path is passed through as given and may be null.
                            linphoneEngine.placeCall(target, (String) call.a("path"), l_2.a(call.a("entrega"), Boolean.TRUE));
                            result.success(null);
                            return;
                        }
                        break;
                    case 965142845:
                        if (method.equals("setSpeaker")) {
                            LinphoneEngine linphoneEngine = LinphoneEngine.INSTANCE;
                            Boolean on = (Boolean) call.a("on");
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
                            String digit = (String) call.a("digit");
                            // A missing digit is sent as an empty string.
                            linphoneEngine.sendDtmf(digit != null ? digit : "");
                            result.success(null);
                            return;
                        }
                        break;
                    case 1828043245:
                        if (method.equals("adicionarGrupo")) {
                            LinphoneEngine linphoneEngine = LinphoneEngine.INSTANCE;
                            String target = (String) call.a("target");
                            // Replies with whatever addParticipant returns for the target.
                            result.success(linphoneEngine.addParticipant(target == null ? "" : target));
                            return;
                        }
                        break;
                    case 1984635969:
                        if (method.equals("setHold")) {
                            LinphoneEngine linphoneEngine = LinphoneEngine.INSTANCE;
                            Boolean hold = (Boolean) call.a("hold");
                            linphoneEngine.setCallPaused(hold != null ? hold.booleanValue() : false);
                            result.success(null);
                            return;
                        }
                        break;
                    case 1984790939:
                        if (method.equals("setMute")) {
                            LinphoneEngine linphoneEngine = LinphoneEngine.INSTANCE;
                            Boolean muted = (Boolean) call.a("muted");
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
    public final void setupChannels(io.flutter.embedding.engine.a_2 engine) {
        l_2.e(engine, "engine");
        b_2 binaryMessenger = engine.k().l();
        l_2.d(binaryMessenger, "getBinaryMessenger(...)");
        new j_2(binaryMessenger, "ervox/linphone").e((call, result) -> handleCall(call, result));
        // Event subscriptions go to a single LinphoneEventHandler, which hands the sink to
        // LinphoneEngine.
        new c_2(binaryMessenger, "ervox/linphone_events").d(new LinphoneEventHandler());
    }
}
