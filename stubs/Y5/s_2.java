/*
 * Stand-in for Kotlin's string functions: isBlank, trim, substringBeforeLast and
 * substringAfterLast. r0 and n0 keep the shape of Kotlin's $default methods: mask bit 2 means the
 * missing-delimiter value was left out, and the whole string is given then.
 */
package Y5;

import kotlin.text.StringsKt;

public class s_2 {
    public static boolean M(CharSequence text) {
        return StringsKt.isBlank(text);
    }

    public static CharSequence s0(CharSequence text) {
        return StringsKt.trim(text);
    }

    public static String t0(String text, char... chars) {
        return StringsKt.trim(text, chars);
    }

    public static String r0(String text, char delimiter, String missing, int mask, Object unused) {
        return StringsKt.substringBeforeLast(text, delimiter, (mask & 2) != 0 ? text : missing);
    }

    public static String n0(String text, char delimiter, String missing, int mask, Object unused) {
        return StringsKt.substringAfterLast(text, delimiter, (mask & 2) != 0 ? text : missing);
    }
}
