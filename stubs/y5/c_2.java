/*
 * Stand-in for Flutter's EventChannel (obfuscated name). The Dart side starts and stops the stream
 * with the method calls "listen" and "cancel"; each event reaches it as a [event] envelope.
 */
package y5;

import io.flutter.plugin.common.MethodCall;

import java.util.Collections;

public final class c_2 {
    /** EventSink */
    public interface b_2 {
        void success(Object event);
    }

    /** StreamHandler */
    public interface d_2 {
        void onListen(Object arguments, b_2 events);

        void onCancel(Object arguments);
    }

    private final y5.b_2 messenger;
    private final String name;

    public c_2(y5.b_2 messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** setStreamHandler */
    public void d(d_2 handler) {
        messenger.setMessageHandler(name, (message, reply) -> {
            MethodCall call = (MethodCall) message;
            if ("listen".equals(call.method)) {
                handler.onListen(call.arguments, event -> messenger.send(name, Collections.singletonList(event), null));
            } else if ("cancel".equals(call.method)) {
                handler.onCancel(call.arguments);
            } else {
                reply.reply(null);
                return;
            }
            reply.reply(Collections.singletonList(null));
        });
    }
}
