/*
 * Stand-in for Kotlin's File.copyTo$default: mask bit 4 means the buffer size was left out and
 * Kotlin's default is taken.
 */
package M5;

import java.io.File;

public class i_2 {
    public static File b(File source, File target, boolean overwrite, int bufferSize, int mask, Object unused) {
        return kotlin.io.FilesKt.copyTo(source, target, overwrite, (mask & 4) != 0 ? 8192 : bufferSize);
    }
}
