/*
 * Checks the two byte streams: that ExpandingByteStream keeps every byte whether it is written in
 * blocks or one byte at a time, that it rejects bad bounds, and when ThresholdOutputStream calls
 * its listener.
 */
package app.bytes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ByteStreamsTest {
  /**
   * Byte i is i × 13 kept to its low eight bits, so i = 20 gives 260 and (byte) 4; the pattern
   * makes a byte at the wrong position fail the comparison.
   */
  public static byte[] bytes(int size) {
    byte[] bytes = new byte[size];
    for (int i = 0; i < size; i++)
      bytes[i] = (byte) (i * 13);
    return bytes;
  }

  @Test
  public void expandingByteStreamKeepsEveryByteAcrossChunks() {
    ExpandingByteStream whole = new ExpandingByteStream();
    whole.write(bytes(10), 0, 10);
    // Writes indexes 10 to 2999 of the longer array, continuing straight after the first ten.
    whole.write(bytes(3000), 10, 2990);
    byte[] expected = bytes(3000);
    // The pattern depends only on the index, so the first ten bytes already match and expected
    // equals bytes(3000).
    System.arraycopy(bytes(10), 0, expected, 0, 10);
    assertArrayEquals(expected, whole.toByteArray());

    ExpandingByteStream single = new ExpandingByteStream();
    // 5000 single-byte writes, enough to run past the 3000 bytes of the block test.
    for (byte b : bytes(5000))
      single.write(b);
    assertArrayEquals(bytes(5000), single.toByteArray());
    // A stream with nothing written gives an empty array, not null.
    assertArrayEquals(new byte[0], new ExpandingByteStream().toByteArray());
  }

  @Test
  public void expandingByteStreamChecksItsBounds() {
    ExpandingByteStream stream = new ExpandingByteStream();
    assertThrows(IndexOutOfBoundsException.class, () -> stream.write(new byte[4], -1, 1));
    assertThrows(IndexOutOfBoundsException.class, () -> stream.write(new byte[4], 2, 3));
    // offset 1 + Integer.MAX_VALUE overflows to a negative int, so the bounds check must not rely
    // on that sum alone.
    assertThrows(IndexOutOfBoundsException.class, () -> stream.write(new byte[4], 1, Integer.MAX_VALUE));
    assertThrows(IllegalArgumentException.class, () -> new ExpandingByteStream(-1));
    // A zero-length write at offset 4, the end of the array, is allowed and adds nothing.
    stream.write(new byte[4], 4, 0);
    assertEquals(0, stream.toByteArray().length);
  }

  @Test
  public void thresholdOutputStreamFiresOnceWhenAWriteWouldPassIt() throws Exception {
    List<ThresholdOutputStream> fired = new ArrayList<>();
    ByteArrayOutputStream target = new ByteArrayOutputStream();
    // Threshold 10; the listener records the stream it fires for, and the third argument gives the
    // stream the bytes go to.
    ThresholdOutputStream stream = new ThresholdOutputStream(10, fired::add, s -> target);
    stream.write(new byte[8]);
    stream.write(new byte[2], 0, 2);
    // Eight bytes and then two reach exactly 10, which does not pass the threshold.
    assertEquals(0, fired.size());
    // Byte 11 passes it and fires the listener; the five bytes after that do not fire it again.
    stream.write(1);
    stream.write(new byte[5]);
    assertEquals(1, fired.size());
    // Every byte reaches target, before and after the firing: 8 + 2 + 1 + 5 = 16.
    assertEquals(16, target.size());
  }
}
