/*
 * Starts coroutines in cancellable mode through the kotlinx dispatcher and turns any failure
 * during startup into a failed resumption of a completion continuation. Both start methods
 * intercept the continuation and resume it with Unit through resumeCancellableWith. On any
 * throwable they call resumeWithFailure, which resumes the given continuation with a failure
 * result and then rethrows unchecked, so the caller also sees the error.
 */
package coroutines;

import kotlinx.coroutines.internal.DispatchedContinuationKt;

import kotlin.ResultKt;
import kotlin.Unit;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class CoroutineUtilsKt {


    /**
     * Resumes with a failure Result, then throws e. The catch also takes any throwable raised by
     * resumeWith itself, so whichever one was raised propagates unchecked and the method never
     * returns normally.
     */
    private static final void resumeAndRethrow(Continuation<?> continuation, Throwable e) {
        try {
            continuation.resumeWith(ResultKt.createFailure(e));
            throw e;
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    public static final void startCoroutineCancellable(Continuation<? super Unit> continuation, Continuation<?> fatalCompletion) {
        try {
            Continuation cont = IntrinsicsKt.intercepted(continuation);
            DispatchedContinuationKt.resumeCancellableWith(cont, Unit.INSTANCE, null);
        } catch (Throwable e) {
            resumeWithFailure(fatalCompletion, e);
        }
    }

    public static final void resumeWithFailure(Continuation continuation, Throwable e) {
        resumeAndRethrow(continuation, e);
    }

    public static final <R, T> void startCoroutineCancellableWithReceiver(Function2<? super R, ? super Continuation<? super T>, ? extends Object> block, R receiver, Continuation<? super T> completion, Function1<? super Throwable, Unit> onCancellation) {
        try {
            // Builds the coroutine from the block, receiver and completion without interception,
            // then wraps it with the context's dispatcher before it is resumed.
            Continuation cancellable = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(block, receiver, completion));
            DispatchedContinuationKt.resumeCancellableWith(cancellable, Unit.INSTANCE, onCancellation);
        } catch (Throwable e) {
            resumeWithFailure(completion, e);
        }
    }

    // Default-argument bridge: bit 4 of the mask drops onCancellation.
    public static void startCoroutineCancellableWithReceiver$default(Function2 block, Object receiver, Continuation completion, Function1 onCancellation, int mask, Object unused) {
        startCoroutineCancellableWithReceiver(block, receiver, completion, (mask & 4) != 0 ? null : onCancellation);
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Because T is erased, the cast is not checked at run time and the throwable escapes
        // unchanged; the RuntimeException return type only lets callers write throw rethrow(th).
        throw (T) thrown;
    }
}
