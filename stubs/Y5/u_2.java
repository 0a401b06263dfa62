/* Stand-in for Kotlin's String.take. */
package Y5;

public final class u_2 {
    public static String w0(String text, int n) {
        return kotlin.text.StringsKt.take(text, n);
    }
}
