/*
 * Reads an entire InputStream into one byte array by filling a queue of growing chunks and then
 * joining them. It also offers an OutputStream that discards its input. readAll starts readChunks
 * with an empty queue, and readChunks hands the queue and its byte count to joinChunks once the
 * stream ends.
 */
package io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Objects;
import java.util.Queue;

public abstract class StreamUtils {
    /**
     * Discards every byte but still checks its arguments, so a null array or a bad offset or
     * length throws as a real stream would.
     */
    public static final OutputStream NULL_OUTPUT_STREAM = new OutputStream() {
        public String toString() {
            return "ByteStreams.nullOutputStream()";
        }

        public void write(final int value) {
        }

        public void write(final byte[] array) {
            Objects.requireNonNull(array);
        }

        public void write(final byte[] array, final int offset, final int length) {
            Objects.requireNonNull(array);
            if (offset < 0 || length < 0 || length > array.length - offset) throw new IndexOutOfBoundsException();
        }
    };

    /**
     * totalLength must not exceed the bytes queued. For example, chunks of 128 and 512 bytes with
     * a total of 300 copy all 128 bytes, then 172 from the second chunk.
     */
    public static byte[] joinChunks(final Queue queue, int totalLength) {
        if (queue.isEmpty()) {
            return new byte[0];
        }
        final byte[] array = (byte[]) queue.remove();
        if (array.length == totalLength) {
            return array;
        }
        final byte[] copy = Arrays.copyOf(array, totalLength);
        int remaining = totalLength - array.length;
        int offset = array.length;
        while (remaining > 0) {
            final byte[] chunk = (byte[]) queue.remove();
            final int min = Math.min(remaining, chunk.length);
            System.arraycopy(chunk, 0, copy, offset, min);
            remaining -= min;
            offset += min;
        }
        return copy;
    }

    public static byte[] readAll(final InputStream inputStream) throws IOException {
        Objects.requireNonNull(inputStream);
        return readChunks(inputStream, new ArrayDeque<byte[]>(20), 0);
    }

    public static byte[] readChunks(final InputStream inputStream, final Queue queue, int totalLength) throws IOException {
        // The starting size scales with the bytes already read and never exceeds 8192: for 0,
        // highestOneBit gives 0, so the size is 128.
        int bufferSize = Math.min(8192, Math.max(128, Integer.highestOneBit(totalLength) * 2));
        // 2147483639 is Integer.MAX_VALUE minus 8, the largest array size attempted.
        while (totalLength < 2147483639) {
            int chunkSize = Math.min(bufferSize, 2147483639 - totalLength);
            byte[] chunk = new byte[chunkSize];
            queue.add(chunk);
            int chunkOffset = 0;
            while (chunkOffset < chunkSize) {
                int read = inputStream.read(chunk, chunkOffset, chunkSize - chunkOffset);
                if (read == -1) {
                    return joinChunks(queue, totalLength);
                }
                chunkOffset += read;
                totalLength += read;
            }
            // Growth is fourfold below 4096 and twofold from there on, giving 128, 512, 2048,
            // 8192, 16384 and so on.
            bufferSize = (int) Math.min((long) bufferSize * (bufferSize < 4096 ? 4 : 2), Integer.MAX_VALUE);
        }
        // At the cap, one extra read tells a stream that exactly fills the limit apart from one
        // that is too large.
        if (inputStream.read() == -1) {
            return joinChunks(queue, 2147483639);
        }
        throw new OutOfMemoryError("input is too large to fit in a byte array");
    }
}
