package app.linphone;

import P5.l_2;

import y5.c_2;
import y5.i_2;
import y5.j_2;

/**
 * Registra os canais `ervox/linphone` (métodos) e `ervox/linphone_events` (eventos),
 * repassando as chamadas ao LinphoneEngine.
 */
public final class LinphonePlugin {
    public static final LinphonePlugin instance = new LinphonePlugin();

    public static final void handleMethodCall(i_2 call, j_2.d_2 result) {
        l_2.e(call, "call");
        l_2.e(result, "result");
        try {
            String str = call.a;
            if (str != null) {
                // Dispatch is on String.hashCode, then equals confirms the name. Renaming a method
                // requires changing both the case constant and the literal, or the call falls
                // through to notImplemented.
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
                            LinphoneEngine linphoneEngine = LinphoneEngine.INSTANCE;
                            // Missing string arguments become "" rather than null.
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
                            String str2 = (String) call.a("displayName");
                            if (str2 == null) {
                                str2 = "";
                            }
                            String str3 = str2;
                            Integer port = (Integer) call.a("port");
                            // Port defaults to 5060, the standard SIP port. A value that does not
                            // arrive as an Integer throws ClassCastException, which is reported as
                            // linphone_error.
                            linphoneEngine.registerAccount(domain, username, password, str3, port != null ? port.intValue() : 5060, false);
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
                            LinphoneEngine linphoneEngine2 = LinphoneEngine.INSTANCE;
                            Boolean on = (Boolean) call.a("on");
                            // A missing flag means false.
                            linphoneEngine2.setSpeakerphone(on != null ? on.booleanValue() : false);
                            result.success(null);
                            return;
                        }
                    case 1246983633:
                        if (!str.equals("sendDtmf")) {
                            break;
                        } else {
                            LinphoneEngine linphoneEngine3 = LinphoneEngine.INSTANCE;
                            String str4 = (String) call.a("digit");
                            if (str4 == null) {
                                str4 = "";
                            }
                            linphoneEngine3.sendDtmf(str4);
                            result.success(null);
                            return;
                        }
                    case 1828043245:
                        if (!str.equals("adicionarGrupo")) {
                            break;
                        } else {
                            LinphoneEngine linphoneEngine4 = LinphoneEngine.INSTANCE;
                            String str5 = (String) call.a("target");
                            if (str5 == null) {
                                str5 = "";
                            }
                            // inviteToGroup's return value is sent back to Dart as is.
                            result.success(linphoneEngine4.addParticipant(str5));
                            return;
                        }
                    case 1984635969:
                        if (!str.equals("setHold")) {
                            break;
                        } else {
                            LinphoneEngine linphoneEngine5 = LinphoneEngine.INSTANCE;
                            Boolean hold = (Boolean) call.a("hold");
                            linphoneEngine5.setCallPaused(hold != null ? hold.booleanValue() : false);
                            result.success(null);
                            return;
                        }
                    case 1984790939:
                        if (!str.equals("setMute")) {
                            break;
                        } else {
                            LinphoneEngine linphoneEngine6 = LinphoneEngine.INSTANCE;
                            Boolean muted = (Boolean) call.a("muted");
                            linphoneEngine6.setMicMuted(muted != null ? muted.booleanValue() : false);
                            result.success(null);
                            return;
                        }
                    case 3045982:
                        if (!str.equals("call")) {
                            break;
                        } else {
                            LinphoneEngine linphoneEngine7 = LinphoneEngine.INSTANCE;
                            String str6 = (String) call.a("target");
                            if (str6 == null) {
                                str6 = "";
                            }
                            // Only the target is passed here, unlike callGravando, which also
                            // forwards a path and the "entrega" flag.
                            linphoneEngine7.placeCall(str6, null, false);
                            result.success(null);
                            return;
                        }
                    case 174177366:
                        if (!str.equals("callGravando")) {
                            break;
                        } else {
                            LinphoneEngine linphoneEngine8 = LinphoneEngine.INSTANCE;
                            String str7 = (String) call.a("target");
                            if (str7 == null) {
                                str7 = "";
                            }
                            // Unlike target, "path" is not defaulted and may be null.
                            linphoneEngine8.placeCall(str7, (String) call.a("path"), l_2.a(call.a("entrega"), (Object) true));
                            result.success(null);
                            return;
                        }
                    case 301341516:
                        if (!str.equals("isRegistered")) {
                            break;
                        } else {
                            result.success(Boolean.valueOf(LinphoneEngine.INSTANCE.isRegistered()));
                            return;
                        }
                }
            }
            // Reached for a null method name, an unknown name, or a hash collision whose equals
            // check failed.
            result.notImplemented();
        } catch (Exception e) {
            // Any Exception from the engine becomes a Flutter error with code "linphone_error".
            // Its message may be null.
            result.error("linphone_error", e.getMessage(), null);
        }
    }

    public final void registerChannels(io.flutter.embedding.engine.a_2 engine) {
        l_2.e(engine, "engine");
        y5.b_2 messenger = engine.k().l();
        l_2.d(messenger, "getBinaryMessenger(...)");

        new j_2(messenger, "ervox/linphone").e((call, result) -> handleMethodCall(call, result));

        new c_2(messenger, "ervox/linphone_events").d(new c_2.d_2() {
            @Override
            public void onListen(Object arguments, c_2.b_2 events) {
                // One sink at a time: a new listener replaces the previous sink, and onCancel sets
                // it to null.
                LinphoneEngine.INSTANCE.setEventSink(events);
            }

            @Override
            public void onCancel(Object arguments) {
                LinphoneEngine.INSTANCE.setEventSink(null);
            }
        });
    }
}
