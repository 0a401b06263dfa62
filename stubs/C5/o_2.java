/* Stand-in for Kotlin's listOf(vararg elements). */
package C5;

import java.util.List;

public final class o_2 {
    public static List i(Object[] elements) {
        return kotlin.collections.CollectionsKt.listOf(elements);
    }
}
