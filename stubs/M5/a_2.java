/*
 * Stand-in for Kotlin's InputStream.copyTo$default, which gives the number of bytes copied: mask
 * bit 2 means the buffer size was left out and Kotlin's default is taken.
 */
package M5;

import java.io.InputStream;
import java.io.OutputStream;

public class a_2 {
    public static long b(InputStream input, OutputStream output, int bufferSize, int mask, Object unused) {
        return kotlin.io.ByteStreamsKt.copyTo(input, output, (mask & 2) != 0 ? 8192 : bufferSize);
    }
}
