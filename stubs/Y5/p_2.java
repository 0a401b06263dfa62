/* Stand-in for Kotlin's String.toIntOrNull. */
package Y5;

public final class p_2 {
    public static Integer j(String text) {
        return kotlin.text.StringsKt.toIntOrNull(text);
    }
}
