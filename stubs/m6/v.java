/* Stand-in: Kotlin's String.take under its second obfuscated name. */
package m6;

public final class v {
    public static String D0(String text, int n) {
        return Y5.u_2.w0(text, n);
    }
}
