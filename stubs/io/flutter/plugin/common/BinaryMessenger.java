/*
 * Stand-in for Flutter's BinaryMessenger, the pipe between the Dart side and the platform side.
 * The stand-in carries Java objects instead of encoded bytes: a method call is a MethodCall, a
 * reply and an event are the envelopes that MethodChannel writes.
 */
package io.flutter.plugin.common;

public interface BinaryMessenger {
    interface MessageHandler {
        void onMessage(Object message, Reply reply);
    }

    interface Reply {
        void reply(Object reply);
    }

    /** Sends a message to the other side's handler for the channel; reply may be null. */
    void send(String channel, Object message, Reply reply);

    /** Sets this side's handler for the channel, or removes it with null. */
    void setMessageHandler(String channel, MessageHandler handler);
}
