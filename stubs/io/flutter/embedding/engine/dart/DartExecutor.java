/*
 * Stand-in for Flutter's DartExecutor, the engine's messenger. No Dart runs here: the Dart side is
 * played through getDartMessenger(), whose send reaches the platform's handlers and whose handlers
 * receive what the platform sends. Messages are handed over at once on the calling thread.
 */
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.HashMap;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MessageHandler> platformHandlers = new HashMap<>();
    private final Map<String, MessageHandler> dartHandlers = new HashMap<>();
    private final BinaryMessenger dartMessenger = new BinaryMessenger() {
        @Override
        public void send(String channel, Object message, Reply reply) {
            deliver(platformHandlers.get(channel), message, reply);
        }

        @Override
        public void setMessageHandler(String channel, MessageHandler handler) {
            dartHandlers.put(channel, handler);
        }
    };

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    /** The Dart side's end of the messenger. */
    public BinaryMessenger getDartMessenger() {
        return dartMessenger;
    }

    @Override
    public void send(String channel, Object message, Reply reply) {
        deliver(dartHandlers.get(channel), message, reply);
    }

    @Override
    public void setMessageHandler(String channel, MessageHandler handler) {
        platformHandlers.put(channel, handler);
    }

    private static void deliver(MessageHandler handler, Object message, Reply reply) {
        // A channel without a handler answers as Flutter does: notImplemented.
        Reply answer = reply != null ? reply : ignored -> { };
        if (handler == null) {
            answer.reply(null);
        } else {
            handler.onMessage(message, answer);
        }
    }
}
