/* Stand-in for Kotlin's mapOf(vararg pairs). */
package C5;

import java.util.Map;

public final class G_2 {
    public static Map j(kotlin.Pair... pairs) {
        return kotlin.collections.MapsKt.mapOf(pairs);
    }
}
