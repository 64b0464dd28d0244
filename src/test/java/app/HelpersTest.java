/*
 * Checks four helpers: the engine holder's single instance and builder defaults, the bridge
 * callbacks, the client factory, and the stream-copy functions with their separator constants.
 * Fields that have no getter are read through ReflectionHelpers.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import app.callback.ResultCallback;
import app.compat.ContextBridge;
import app.engine.FlutterEngineHolder;
import app.provider.ClientConfig;
import app.provider.ClientFactory;
import io.flutter.embedding.engine.FlutterJNI;
import io.util.IoUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class HelpersTest {
  @Test
  public void flutterEngineHolderIsBuiltOnceWithTheBuildersDefaults() throws Exception {
    FlutterEngineHolder holder = FlutterEngineHolder.getInstance();
    assertSame(holder, FlutterEngineHolder.getInstance());
    assertNull(holder.getSettings());
    assertTrue(holder.getJniConfig() instanceof FlutterJNI.Factory);
    // EngineLoader keeps its FlutterJNI and executor in private fields with no getters, so they
    // are read by name.
    assertTrue(ReflectionHelpers.getField(holder.getLoader(), "flutterJNI") instanceof FlutterJNI);
    assertSame(holder.getExecutor(), ReflectionHelpers.getField(holder.getLoader(), "executor"));
    // Each task waits at the barrier until the other is also running, so the executor must run
    // both at the same time; with a single thread the first get would hang.
    CyclicBarrier bothRunning = new CyclicBarrier(2);
    List<Future<String>> names = new ArrayList<>();
    for (int i = 0; i < 2; i++)
      names.add(holder.getExecutor().submit(() -> {
        bothRunning.await();
        return Thread.currentThread().getName();
      }));
    // The first submitted task must land on worker 0 and the second on worker 1.
    assertEquals(Arrays.asList("flutter-worker-0", "flutter-worker-1"), Arrays.asList(names.get(0).get(), names.get(1).get()));
  }

  @Test
  public void contextBridgeCallbacksHandTheResultOnOrDropIt() {
    List<Object> received = new ArrayList<>();
    ResultCallback target = received::add;
    // adapt is given null for both its owner and its activity source and must still pass the
    // result on.
    ContextBridge.adapt(null, null, target).onResult("first");
    ContextBridge.adaptResult(target).onResult("second");
    ((ResultCallback) ContextBridge.createDefault()).onResult("dropped");
    // Only the two adapted callbacks add to the list, in call order; the default callback's
    // "dropped" never arrives.
    assertEquals(Arrays.asList("first", "second"), received);
  }

  /**
   * ClientConfig has no getters, so its three fields are compared by reflection.
   */
  private static void assertConfig(ClientConfig config, Context context, String text, int value) {
    assertSame(context, ReflectionHelpers.getField(config, "context"));
    assertEquals(text, ReflectionHelpers.getField(config, "text"));
    assertEquals(value, (int) ReflectionHelpers.getField(config, "value"));
  }

  @Test
  public void clientFactoryBuildsANewConfigFromTheProvidersCurrentValues() {
    Context context = new ContextWrapper(null);
    AtomicInteger calls = new AtomicInteger();
    // On each get the text supplier reads the counter before the value supplier increments it, so
    // the first config is "robot0" with 1 and the second "robot1" with 2.
    ClientFactory factory = ClientFactory.create(() -> context, () -> "robot" + calls.get(), calls::incrementAndGet);
    ClientConfig first = factory.get();
    assertConfig(first, context, "robot0", 1);
    ClientConfig second = factory.get();
    assertNotSame(first, second);
    assertConfig(second, context, "robot1", 2);
    // newClient builds a config directly from the given values, without any suppliers.
    assertConfig(ClientFactory.newClient(context, "direct", 7), context, "direct", 7);
  }

  @Test
  public void ioUtilsCopiesEveryByteAndLineSeparatorsAreLfAndCrlf() throws Exception {
    byte[] data = new byte[20_000];
    Arrays.fill(data, (byte) 5);
    ByteArrayOutputStream target = new ByteArrayOutputStream();
    // All four copies append to the same target, which grows to 3 × 20,000 + 7 = 60,007 bytes.
    assertEquals(20_000, IoUtils.copy(new ByteArrayInputStream(data), target));
    assertEquals(20_000, IoUtils.copyLong(new ByteArrayInputStream(data), target));
    assertEquals(20_000, IoUtils.copyWithBufferSize(new ByteArrayInputStream(data), target, 3));
    // The stream views only the first 7 bytes of data, so the count must be 7 whatever size the
    // 2-byte buffer splits it into.
    assertEquals(7, IoUtils.copyWithBuffer(new ByteArrayInputStream(data, 0, 7), target, new byte[2]));
    assertEquals(60_007, target.size());
    assertArrayEquals(data, Arrays.copyOf(target.toByteArray(), 20_000));

    InputStream huge = new InputStream() {
      // Ten bytes more than an int can count, so an int-returning copy has to report the overflow.
      long left = Integer.MAX_VALUE + 10L;

      @Override
      public int read() {
        return left-- > 0 ? 0 : -1;
      }

      @Override
      public int read(byte[] buffer, int offset, int length) {
        // Gives at most what is left and returns -1 once nothing remains, like a real stream's
        // end.
        int n = (int) Math.min(length, left);
        left -= n;
        return n == 0 ? -1 : n;
      }
    };
    // The copy is asserted to return -1 when the total exceeds Integer.MAX_VALUE; NULL_STREAM
    // takes the bytes so nothing is held in memory.
    assertEquals(-1, IoUtils.copy(huge, app.bytes.NullOutputStream.NULL_STREAM));
    assertEquals("\n", IoUtils.LF_SEPARATOR);
    assertEquals("\r\n", IoUtils.CRLF_SEPARATOR);
  }
}
