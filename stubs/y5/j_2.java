/*
 * Stand-in: Flutter's MethodChannel under its obfuscated name; e sets the call handler, c invokes
 * a method on the Dart side, d_2 is the Result.
 */
package y5;

import io.flutter.plugin.common.MethodChannel;

public final class j_2 extends MethodChannel {
    public interface d_2 {
        void success(Object result);

        void error(String code, String message, Object details);

        void notImplemented();
    }

    public interface c_2 {
        void onMethodCall(i_2 call, d_2 result);
    }

    public j_2(b_2 messenger, String name) {
        super(messenger, name);
    }

    public void e(c_2 handler) {
        setMethodCallHandler((call, result) -> handler.onMethodCall(new i_2(call.method, call.arguments), result));
    }

    public void c(String method, Object arguments) {
        invokeMethod(method, arguments);
    }
}
