/* Stand-in for Kotlin's mapCapacity: a HashMap capacity that holds the expected size. */
package C5;

public final class F_2 {
    public static int d(int expectedSize) {
        return kotlin.collections.MapsKt.mapCapacity(expectedSize);
    }
}
