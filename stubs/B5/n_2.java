/* Stand-in for Kotlin's infix "to", which makes a kotlin.Pair. */
package B5;

public final class n_2 {
    public static kotlin.Pair a(Object first, Object second) {
        return new kotlin.Pair<>(first, second);
    }
}
