/*
 * Stand-in for the Kotlin standard library's null and equality checks (kotlin.jvm.internal
 * Intrinsics) under their obfuscated names; each hands on to kotlin-stdlib.
 */
package P5;

public class Intrinsics {
    /** checkNotNullParameter */
    public static void e(Object value, String name) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(value, name);
    }

    /** checkNotNullExpressionValue */
    public static void d(Object value, String expression) {
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(value, expression);
    }

    /** areEqual */
    public static boolean a(Object first, Object second) {
        return kotlin.jvm.internal.Intrinsics.areEqual(first, second);
    }

    /** checkNotNull */
    public static void b(Object value) {
        kotlin.jvm.internal.Intrinsics.checkNotNull(value);
    }
}
