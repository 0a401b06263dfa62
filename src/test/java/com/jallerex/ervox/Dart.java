package com.jallerex.ervox;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import app.linphone.LinphoneEngine;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import media.MediaStoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Plays the Dart side in tests, on the engine of a MainActivity that Robolectric started. */
public final class Dart {
    public final ActivityController<MainActivity> controller;
    public final BinaryMessenger messenger;

    public Dart() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        messenger = controller.get().getFlutterEngine().getDartExecutor().getDartMessenger();
    }

    /** A reply: "success" with its value, "error" with code and message, or "notImplemented". */
    public static final class Reply {
        public String kind;
        public Object value;
        public String code;
        public String message;
    }

    /** Sends a method call, lets the app's threads run, and gives the reply (kind null if none came). */
    public Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        new MethodChannel(messenger, channel).invokeMethod(method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply.kind = "success";
                reply.value = result;
            }

            @Override
            public void error(String code, String message, Object details) {
                reply.kind = "error";
                reply.code = code;
                reply.message = message;
            }

            @Override
            public void notImplemented() {
                reply.kind = "notImplemented";
            }
        });
        for (int i = 0; i < 200 && reply.kind == null; i++) {
            settle();
        }
        return reply;
    }

    /** Listens to an event channel; the list fills as events arrive. */
    public List<Object> listen(String channel) {
        List<Object> events = new ArrayList<>();
        messenger.setMessageHandler(channel, (event, reply) -> events.add(((List<?>) event).get(0)));
        new MethodChannel(messenger, channel).invokeMethod("listen", null);
        settle();
        return events;
    }

    /** Receives the calls that native code makes towards Dart on a channel. */
    public List<MethodCall> receive(String channel) {
        List<MethodCall> calls = new ArrayList<>();
        new MethodChannel(messenger, channel).setMethodCallHandler((call, result) -> {
            calls.add(call);
            result.success(null);
        });
        return calls;
    }

    /**
     * The engine object outlives the host's per-test Application: this puts its state back as a
     * new process has it (the program's call listener stays), so that what it makes next belongs
     * to this test's app.
     */
    public static void freshEngine() throws IllegalAccessException {
        for (Field f : LinphoneEngine.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())
                    && !f.getName().equals("callEventListener")) {
                f.setAccessible(true);
                f.set(null, f.getType() == long.class ? (Object) 0L : f.getType() == int.class ? (Object) 0
                        : f.getType() == boolean.class ? (Object) false : null);
            }
        }
    }

    /** Runs what is due on the main thread, after a short wait for the app's worker threads. */
    public static void settle() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
