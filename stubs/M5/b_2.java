/* Stand-in for Kotlin's closeFinally, which ends a use { } block. */
package M5;

import java.io.Closeable;

public class b_2 {
    public static void a(Closeable closeable, Throwable cause) {
        kotlin.io.CloseableKt.closeFinally(closeable, cause);
    }
}
