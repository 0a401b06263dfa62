/* Stand-in: the Kotlin string functions of Y5.s_2 under their second set of obfuscated names. */
package m6;

import Y5.s_2;

public final class t_2 {
    public static boolean O(CharSequence text) {
        return s_2.M(text);
    }

    public static String A0(String text, char... chars) {
        return s_2.t0(text, chars);
    }

    public static CharSequence z0(CharSequence text) {
        return s_2.s0(text);
    }

    public static String y0(String text, char delimiter, String missing, int mask, Object unused) {
        return s_2.r0(text, delimiter, missing, mask, unused);
    }

    public static String u0(String text, char delimiter, String missing, int mask, Object unused) {
        return s_2.n0(text, delimiter, missing, mask, unused);
    }
}
