/* Stand-in: Flutter's MethodCall under its obfuscated name; field a is the method, a(key) an argument. */
package y5;

public final class i_2 extends io.flutter.plugin.common.MethodCall {
    public final String a;

    public i_2(String method, Object arguments) {
        super(method, arguments);
        a = method;
    }

    public Object a(String key) {
        return argument(key);
    }
}
