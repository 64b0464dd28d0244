/*
 * Offers stream copying helpers built on 8 KiB buffers, plus toByteArray, which reads a whole
 * stream into memory through a size-capped stream. copy calls copyLong, which calls
 * copyWithBufferSize, which calls copyWithBuffer, and each call to this chain allocates a new
 * buffer. The per-thread buffers are created lazily, on the first get in each thread.
 */
package io.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;

import app.bytes.ExpandingByteStream;
import app.bytes.ThresholdOutputStream;

public class IoUtils {

    public static final char DIR_SEPARATOR = File.separatorChar;
    /**
     * A shared zero-length array.
     */
    public static final byte[] EMPTY_BYTE_ARRAY = {};
    @Deprecated
    public static final String LINE_SEPARATOR = System.lineSeparator();
    public static final String LF_SEPARATOR = LineSeparator.LF.getString();
    public static final String CRLF_SEPARATOR = LineSeparator.CRLF.getString();

    /**
     * The supplier runs on the first get() in each thread, so every thread gets its own 8192-byte
     * array.
     */
    private static final ThreadLocal<byte[]> BYTE_BUFFER_LOCAL = ThreadLocal.withInitial(IoUtils::defaultByteBuffer);

    /**
     * Creates a new byte buffer of the default size.
     *
     * @return the new buffer.

     */
    public static byte[] defaultByteBuffer() {
        return newByteBuffer(DEFAULT_BUFFER_SIZE);
    }

    /**
     * Creates a new byte buffer.
     *
     * @param size the buffer size.

     */
    public static byte[] newByteBuffer(final int size) {
        return new byte[size];
    }

    /**
     * 1024 * 8 = 8192 bytes, used for both the byte and the char buffers.
     */
    private static final int DEFAULT_BUFFER_SIZE = 1024 * 8;
    private static final ThreadLocal<char[]> CHAR_BUFFER_LOCAL = ThreadLocal.withInitial(() -> defaultCharBuffer());


    private static char[] defaultCharBuffer() {
        return newCharBuffer(DEFAULT_BUFFER_SIZE);
    }


    private static char[] newCharBuffer(final int size) {
        return new char[size];
    }

    public static int copy(InputStream inputStream, OutputStream outputStream) throws IOException {
        long count = copyLong(inputStream, outputStream);
        // For more than Integer.MAX_VALUE bytes, every byte is still copied but the result is -1;
        // copyLong returns the true count.
        if (count > Integer.MAX_VALUE) {
            return -1;
        }
        return (int)count;
    }

    public static long copyWithBufferSize(final InputStream source, final OutputStream target, final int bufferSize)
            throws IOException {
        return copyWithBuffer(source, target, newByteBuffer(bufferSize));
    }


    public static long copyLong(final InputStream source, final OutputStream target) throws IOException {
        return copyWithBufferSize(source, target, DEFAULT_BUFFER_SIZE);
    }

    public static long copyWithBuffer(final InputStream source, final OutputStream target, final byte[] buffer) throws IOException {
        // A null stream fails at once, with the parameter name as the exception message.
        Objects.requireNonNull(source, "inputStream");
        Objects.requireNonNull(target, "outputStream");
        long total = 0;
        int n;
        // Loops until read returns -1. For example, 20000 bytes through an 8192-byte buffer may
        // arrive as 8192, 8192 and 3616.
        while (-1 != (n = source.read(buffer))) {
            target.write(buffer, 0, n);
            total += n;
        }
        return total;
    }

    public static byte[] toByteArray(final InputStream input) throws IOException {
        // The threshold stream rejects input larger than Integer.MAX_VALUE bytes
        try (final ExpandingByteStream expandingStream = new ExpandingByteStream();
             final ThresholdOutputStream thresholdStream = new ThresholdOutputStream(Integer.MAX_VALUE,
                     thresholdOutputStream -> throwTooLarge(thresholdOutputStream),
                     thresholdOutputStream -> asStream(expandingStream, thresholdOutputStream))) {
            // Bytes pass through the threshold stream into expandingStream. The try-with-resources
            // block closes both streams in reverse order.
            copy(input, thresholdStream);
            return expandingStream.toByteArray();
        }
    }

    private static void throwTooLarge(final ThresholdOutputStream thresholdStream) {
        // The %,d pattern prints the limit with grouping separators.
        throw new IllegalArgumentException(String.format("Cannot read more than %,d into a byte array", Integer.MAX_VALUE));
    }

    /**
     * Supplies expandingStream as the target that the threshold stream writes into.
     */
    private static OutputStream asStream(final ExpandingByteStream stream, final ThresholdOutputStream thresholdStream) {
        return stream;
    }
}
