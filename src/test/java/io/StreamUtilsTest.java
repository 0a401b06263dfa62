/*
 * Checks that StreamUtils.readAll returns every byte when reads come back short and returns
 * nothing on an empty stream. Also checks that NULL_OUTPUT_STREAM accepts valid ranges but rejects
 * a null array and bad offset/length pairs, as OutputStream.write does.
 */
package io;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.InputStream;
import java.util.Random;

import org.junit.Test;

public class StreamUtilsTest {
    @Test
    public void readAllGivesEveryByte() throws Exception {
        byte[] data = new byte[100_000];
        // A fixed seed makes any failure repeat.
        new Random(7).nextBytes(data);
        // Reads come in short pieces, as from a socket.
        InputStream in = new FilterInputStream(new ByteArrayInputStream(data)) {
            @Override
            public int read(byte[] b, int off, int len) throws java.io.IOException {
                return super.read(b, off, Math.min(len, 1000));
            }
        };
        assertArrayEquals(data, StreamUtils.readAll(in));
        assertArrayEquals(new byte[0], StreamUtils.readAll(new ByteArrayInputStream(new byte[0])));
    }

    @Test
    public void nullOutputStreamChecksArgumentsLikeAnOutputStream() throws Exception {
        byte[] b = new byte[4];
        StreamUtils.NULL_OUTPUT_STREAM.write(b, 1, 3);
        // Offset 4 with length 0 sits at the end and writes nothing, which is allowed.
        StreamUtils.NULL_OUTPUT_STREAM.write(b, 4, 0);
        assertThrows(NullPointerException.class, () -> StreamUtils.NULL_OUTPUT_STREAM.write(null));
        assertThrows(NullPointerException.class, () -> StreamUtils.NULL_OUTPUT_STREAM.write(null, 0, 0));
        // Each pair is (off, len) for a 4-byte array: negative values, 2+3 running past the end,
        // and 1+MAX_VALUE, which is past the end although the sum wraps to a negative int.
        int[][] bad = {{-1, 1}, {0, -1}, {2, 3}, {1, Integer.MAX_VALUE}};
        for (int[] c : bad) {
            assertThrows(c[0] + "," + c[1], IndexOutOfBoundsException.class, () -> StreamUtils.NULL_OUTPUT_STREAM.write(b, c[0], c[1]));
        }
    }
}
