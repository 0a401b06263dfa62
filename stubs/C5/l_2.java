/* Stand-in for Kotlin's Array.firstOrNull. */
package C5;

public final class l_2 {
    public static Object q(Object[] array) {
        return kotlin.collections.ArraysKt.firstOrNull(array);
    }
}
