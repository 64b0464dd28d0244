/*
 * Output stream that discards every byte; NULL_STREAM is one shared instance for places that need
 * a sink.
 */
package app.bytes;

import java.io.OutputStream;

public class NullOutputStream extends OutputStream {
    public static final NullOutputStream NULL_STREAM = new NullOutputStream();

    @Deprecated
    public NullOutputStream() {
    }

    public void write(int b) {
    }

    public void write(byte[] b) {
    }

    public void write(byte[] b, int off, int len) {
    }
}
