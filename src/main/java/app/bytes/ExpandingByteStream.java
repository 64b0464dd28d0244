/*
 * A concrete chunked buffer that allocates its first chunk in the constructor, 1024 bytes by
 * default, and returns a full copy from toByteArray.
 */
package app.bytes;

public final class ExpandingByteStream extends ChunkedByteBuffer {
  public ExpandingByteStream() {
    this(1024);
  }

  public ExpandingByteStream(int initialCapacity) {
    if (initialCapacity < 0) {
      throw new IllegalArgumentException("Negative initial size: " + initialCapacity);
    }
    this.ensureCapacity(initialCapacity);
  }

  public byte[] toByteArray() {
    return this.copyAll();
  }

  public void write(int value) {
    this.writeByte(value);
  }

  public void write(byte[] buffer, int offset, int length) {
    // The (offset + length) >= 0 test catches int overflow: offset 10 with length
    // Integer.MAX_VALUE wraps negative and is rejected.
    if (offset >= 0 && offset <= buffer.length && length >= 0 &&
        (offset + length) <= buffer.length && (offset + length) >= 0) {
      if (length != 0) {
        this.writeBytes(buffer, offset, length);
      }
    } else {
      throw new IndexOutOfBoundsException(
        String.format("offset=%,d, length=%,d", offset, length)
      );
    }
  }

}
