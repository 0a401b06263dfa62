/* Stand-in for Kotlin's ByteArray.copyOfRange. */
package C5;

public final class k_2 {
    public static byte[] h(byte[] bytes, int fromIndex, int toIndex) {
        return kotlin.collections.ArraysKt.copyOfRange(bytes, fromIndex, toIndex);
    }
}
