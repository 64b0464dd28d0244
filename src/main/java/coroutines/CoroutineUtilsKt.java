package coroutines;

import kotlinx.coroutines.internal.g_2;

import n3.k_2;
import n3.l_2;
import n3.q_2;

import p3.d;

import w3.p_2;

public final class CoroutineUtilsKt {


    /**
     * Reports e to the continuation as a failed result, then throws it again so the caller's stack
     * also sees the failure.
     */
    private static final void resumeAndRethrow(d<?> $this$resumeAndRethrow, Throwable e) {
        try {
            k_2.a_2 companion = k_2.d;
            $this$resumeAndRethrow.resumeWith(k_2.a(l_2.a(e)));
            throw e;
        } catch (Throwable th) {
            // Both the original throw and anything resumeWith throws leave here unchecked, without
            // wrapping.
            throw rethrow(th);
        }
    }

    public static final void startCoroutineCancellable(d<? super q_2> $this$startCoroutineCancellable, d<?> fatalCompletion) {
        try {
            // Any throwable from intercepting or resuming goes to fatalCompletion, which then
            // rethrows it.
            d cont = q3.b_2.b($this$startCoroutineCancellable);
            k_2.a_2 companion = k_2.d;
            g_2.c(cont, k_2.a(q_2.a), null, 2, null);
        } catch (Throwable e) {
            resumeWithFailure(fatalCompletion, e);
        }
    }

    public static final void resumeWithFailure(d $this$resumeWithFailure, Throwable e) {
        resumeAndRethrow(($this$resumeWithFailure), e);
    }

    public static final <R, T> void startCoroutineCancellableWithReceiver(p_2<? super R, ? super d<? super T>, ? extends Object> $this$startCoroutineCancellable, R receiver, d<? super T> completion, w3.l_2<? super Throwable, q_2> onCancellation) {
        try {
            // Same failure path as startCoroutineCancellable, but reported to completion itself.
            d cancellable = q3.b_2.b(q3.b_2.a($this$startCoroutineCancellable, receiver, completion));
            k_2.a_2 companion = k_2.d;
            g_2.b(cancellable, k_2.a(q_2.a), onCancellation);
        } catch (Throwable e) {
            resumeWithFailure(completion, e);
        }
    }

    // Default-argument bridge: bit 4 of the mask drops onCancellation.
    public static void startCoroutineCancellableWithReceiver$default(p_2 $this$startCoroutineCancellable, Object receiver, d completion, w3.l_2 onCancellation, int mask, Object unused) {
        startCoroutineCancellableWithReceiver($this$startCoroutineCancellable, receiver, completion, (mask & 4) != 0 ? null : onCancellation);
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased, so no check happens; the return type lets callers write "throw
        // rethrow(th)".
        throw (T) thrown;
    }
}
