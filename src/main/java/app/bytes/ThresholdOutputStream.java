/*
 * Counts bytes written and, the first time a write would take the total past threshold, calls
 * onThreshold before that write is forwarded. The target stream is asked from streamFactory on
 * every write, flush and close, so the callback can change what the factory returns and later
 * bytes follow it. With no factory, bytes go to NullOutputStream.
 */
package app.bytes;

import java.io.IOException;
import java.io.OutputStream;

import app.functional.Consumer;
import app.functional.Consumers;
import app.functional.Function;

public class ThresholdOutputStream extends OutputStream {
    private final int threshold;
    private final Consumer<ThresholdOutputStream> onThreshold;
    private final Function<ThresholdOutputStream, OutputStream> streamFactory;
    private long bytesWritten;
    private boolean overflowed;

    private static final Function<ThresholdOutputStream, OutputStream> DEFAULT_FACTORY = ignored -> NullOutputStream.NULL_STREAM;

    public ThresholdOutputStream(int threshold, Consumer<ThresholdOutputStream> onThreshold, Function<ThresholdOutputStream, OutputStream> streamFactory) {
        this.threshold = threshold;
        this.onThreshold = onThreshold != null ? onThreshold : Consumers.<ThresholdOutputStream>emptyConsumer();
        this.streamFactory = streamFactory != null ? streamFactory : DEFAULT_FACTORY;
    }

    public void close() throws IOException {
        // Flush errors are ignored so that the stream is still closed.
        try {
            this.flush();
        } catch (IOException ignored) {
        }

        this.currentStream().close();
    }

    protected void checkThreshold(int incomingBytes) {
        // Fires at most once. With threshold 10 and 8 bytes written, a 2-byte write reaches 10 and
        // does not fire, while a 3-byte write makes 11 and does.
        if (!this.overflowed && this.bytesWritten + incomingBytes > this.threshold) {
            this.overflowed = true;
            this.triggerThreshold();
        }

    }

    public void flush() throws IOException {
        this.currentStream().flush();
    }

    protected OutputStream currentStream() {
        return this.streamFactory.apply(this);
    }

    protected void triggerThreshold() {
        this.onThreshold.accept(this);
    }

    public void write(int b) throws IOException {
        this.checkThreshold(1);
        this.currentStream().write(b);
        // The count grows only after the forwarded write returns.
        ++this.bytesWritten;
    }

    public void write(byte[] buffer) throws IOException {
        this.checkThreshold(buffer.length);
        this.currentStream().write(buffer);
        this.bytesWritten += buffer.length;
    }

    public void write(byte[] buffer, int offset, int length) throws IOException {
        this.checkThreshold(length);
        this.currentStream().write(buffer, offset, length);
        this.bytesWritten += length;
    }
}
