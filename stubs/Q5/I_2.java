/* Stand-in for Kotlin's setOf(vararg elements). */
package Q5;

import java.util.Set;

public final class I_2 {
    public static Set f(Object[] elements) {
        return kotlin.collections.SetsKt.setOf(elements);
    }
}
