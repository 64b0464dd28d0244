/*
 * Collects written bytes in a list of growing arrays rather than one array that is copied on every
 * resize. writeByte and writeBytes fill currentChunk at position count - chunkStart and call
 * ensureCapacity to step to the next chunk when it is full. copyAll then joins the chunks into one
 * array of exactly count bytes. A subclass must call ensureCapacity before the first write,
 * because both write methods read currentChunk.
 */
package app.bytes;

import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import io.util.IoUtils;

public abstract class ChunkedByteBuffer extends OutputStream {
  private final List<byte[]> chunks = new ArrayList<>();
  private int chunkIndex;
  private byte[] currentChunk;
  private int chunkStart;
  protected int count;
  private boolean ready = true;

  /**
   * Moves to the next chunk, reusing one already in the list if there is one and otherwise
   * appending a new one. Example: a full 1024-byte first chunk with totalCapacity 4000 gets a
   * second chunk of max(2048, 4000 - 0) = 4000 bytes, and chunkStart becomes 1024.
   */
  protected void ensureCapacity(int totalCapacity) {
    if (this.chunkIndex < this.chunks.size() - 1) {
      this.chunkStart += this.currentChunk.length;
      ++this.chunkIndex;
      this.currentChunk = this.chunks.get(this.chunkIndex);
    } else {
      int newSize;
      if (this.currentChunk == null) {
        this.chunkStart = 0;
        newSize = totalCapacity;
      } else {
        newSize = Math.max(this.currentChunk.length << 1, totalCapacity - this.chunkStart);
        this.chunkStart += this.currentChunk.length;
      }
      ++this.chunkIndex;
      this.currentChunk = IoUtils.newByteBuffer(newSize);
      this.chunks.add(this.currentChunk);
    }

  }

  public void close() {
  }

  public abstract byte[] toByteArray();

  protected byte[] copyAll() {
    byte[] bytes;
    if (this.count == 0) {
      bytes = IoUtils.EMPTY_BYTE_ARRAY;
    } else {
      bytes = IoUtils.newByteBuffer(this.count);
      int remaining = this.count;
      int offset = 0;

      for (byte[] chunk : this.chunks) {
        // The last chunk may be only partly filled, so each copy is cut to the bytes still owed.
        int chunkSize = Math.min(chunk.length, remaining);
        System.arraycopy(chunk, 0, bytes, offset, chunkSize);
        offset += chunkSize;
        remaining -= chunkSize;
        if (remaining == 0) {
          break;
        }
      }
    }

      return bytes;
  }

  protected void writeByte(int b) {
    int target = this.count - this.chunkStart;
    if (target == this.currentChunk.length) {
    int newSize = this.count + 1;
    this.ensureCapacity(newSize);
    target = 0;
  }

      this.currentChunk[target] = (byte)b;
      ++this.count;
  }

  protected void writeBytes(byte[] bytes, int offset, int length) {
      int newCount = this.count + length;
      int target = this.count - this.chunkStart;
      int remaining = length;

      while(remaining > 0) {
          int chunkAvailable = this.currentChunk.length - target;
          int chunkWrite = Math.min(remaining, chunkAvailable);
          // offset + length - remaining is the next source byte not yet copied.
          System.arraycopy(bytes, offset + length - remaining, this.currentChunk, target, chunkWrite);
          remaining -= chunkWrite;
          if (remaining > 0) {
              this.ensureCapacity(newCount);
              target = 0;
          }
      }

      this.count = newCount;
  }

  @Deprecated
  public String toString() {
      return new String(this.toByteArray(), Charset.defaultCharset());
  }
}
