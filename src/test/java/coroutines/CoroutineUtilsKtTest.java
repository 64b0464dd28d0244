/*
 * Tests the coroutine start helpers with a dispatcher that runs each block at once and a
 * completion that stores whatever it is resumed with. Together they check that a start goes
 * through the dispatcher exactly once, that the completion ends with the function's value, that a
 * failure from the dispatcher both reaches the completion and is thrown unchanged, and how the
 * default-argument mask decides whether the cancellation callback runs.
 */
package coroutines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.List;

import kotlin.Result;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;

import org.junit.Test;

public class CoroutineUtilsKtTest {
  /**
   * Runs each block inline on the calling thread and counts it, so each test's asserts happen
   * after the coroutine has finished; when failure is set it throws before running anything.
   */
  static final class Dispatcher extends CoroutineDispatcher {
    int dispatched;
    RuntimeException failure;

    @Override
    public void dispatch(CoroutineContext context, Runnable block) {
      if (failure != null)
        throw failure;
      dispatched++;
      block.run();
    }
  }

  /**
   * Its context is the whole coroutine context, here the dispatcher alone or the dispatcher joined
   * with a job.
   */
  static final class Completion implements Continuation<Object> {
    final CoroutineContext context;
    Object result;

    Completion(CoroutineContext context) {
      this.context = context;
    }

    @Override
    public CoroutineContext getContext() {
      return context;
    }

    @Override
    public void resumeWith(Object result) {
      this.result = result;
    }
  }

  private final Dispatcher dispatcher = new Dispatcher();
  /**
   * Returns at once without suspending, so the coroutine completes with "hello " and its receiver.
   */
  private final Function2<Object, Continuation<? super Object>, Object> greet = (receiver, continuation) -> "hello " + receiver;

  @Test
  public void startCoroutineCancellableResumesTheContinuationThroughItsDispatcher() {
    Completion done = new Completion(dispatcher);
    // The created coroutine reports to done, so "ran" is expected there.
    Continuation<Unit> coroutine = IntrinsicsKt.createCoroutineUnintercepted(
        (Function1<Continuation<? super Object>, Object>) continuation -> "ran", done);
    // The second completion gets only a failure raised while starting, as the fatal case below
    // shows.
    CoroutineUtilsKt.startCoroutineCancellable(coroutine, new Completion(dispatcher));
    assertEquals(1, dispatcher.dispatched);
    assertEquals("ran", done.result);
  }

  @Test
  public void withReceiverRunsTheFunctionOnItsReceiverAndCompletes() {
    Completion done = new Completion(dispatcher);
    CoroutineUtilsKt.startCoroutineCancellableWithReceiver(greet, "robot", done, null);
    assertEquals(1, dispatcher.dispatched);
    assertEquals("hello robot", done.result);
  }

  @Test
  public void aFailureWhileStartingGoesToTheCompletionAndIsThrownUnwrapped() {
    // Each dispatch now throws, so the coroutine never runs.
    dispatcher.failure = new IllegalStateException("rejected");
    Completion done = new Completion(dispatcher);
    assertSame(dispatcher.failure, assertThrows(IllegalStateException.class,
        () -> CoroutineUtilsKt.startCoroutineCancellableWithReceiver(greet, "robot", done, null)));
    // The same exception is passed on both paths: thrown to the caller and given to the completion
    // in Kotlin's failure form.
    assertSame(dispatcher.failure, ((Result.Failure) done.result).exception);
    Completion fatal = new Completion(dispatcher);
    // The coroutine reports to done, but the start's failure goes to fatal, its second argument.
    assertThrows(IllegalStateException.class, () -> CoroutineUtilsKt.startCoroutineCancellable(
        IntrinsicsKt.createCoroutineUnintercepted((Function1<Continuation<? super Object>, Object>) c -> "ran", done), fatal));
    assertSame(dispatcher.failure, ((Result.Failure) fatal.result).exception);
  }

  @Test
  public void theDefaultBridgeDropsOnCancellationWhenBitFourIsSet() {
    // The job has no parent and is cancelled before the coroutine starts.
    Job job = JobKt.Job(null);
    job.cancel(null);
    List<Throwable> cancelled = new ArrayList<>();
    Function1<Throwable, Unit> onCancellation = cause -> {
      cancelled.add(cause);
      return Unit.INSTANCE;
    };
    // Mask 0 keeps the given onCancellation, and the cancelled job makes it run once.
    CoroutineUtilsKt.startCoroutineCancellableWithReceiver$default(greet, "robot", new Completion(dispatcher.plus(job)), onCancellation, 0, null);
    assertEquals(1, cancelled.size());
    // With mask 4 this start does not call onCancellation, so the count stays at 1.
    CoroutineUtilsKt.startCoroutineCancellableWithReceiver$default(greet, "robot", new Completion(dispatcher.plus(job)), onCancellation, 4, null);
    assertEquals(1, cancelled.size());
  }
}
