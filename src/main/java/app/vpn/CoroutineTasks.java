/*
 * Each method is a suspend function written out as a continuation state machine around one delay.
 * A frame of the matching type whose label has the sign bit set is the method's own frame being
 * resumed, so the bit is cleared and execution continues past the delay. Any other continuation
 * gets a new frame that wraps it. Values needed after the delay live in the frame, not in locals.
 */
package app.vpn;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlinx.coroutines.DelayKt;

/**
 * Suspending helpers; their continuations are ResultContinuation and RetryContinuation.
 */
public final class CoroutineTasks {
    /** Waits delay milliseconds, then returns name. */
    public static Object runNamed(CoroutineTasks tasks, String name, long delay, Continuation continuation) {
        ResultContinuation frame;
        if (continuation instanceof ResultContinuation && (((ResultContinuation) continuation).label & Integer.MIN_VALUE) != 0) {
            frame = (ResultContinuation) continuation;
            frame.label -= Integer.MIN_VALUE;
        } else {
            frame = new ResultContinuation(tasks, continuation);
        }
        if (frame.label == 0) {
            frame.label = 1;
            // Kept in the frame because the locals are gone when the delay resumes; the return
            // below reads name back from the frame.
            frame.name = name;
            frame.delay = delay;
            if (DelayKt.delay(delay, frame) == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                return IntrinsicsKt.getCOROUTINE_SUSPENDED();
            }
        } else {
            // A delay that ended in failure, such as a cancellation, is rethrown here.
            ResultKt.throwOnFailure(frame.result);
        }
        return frame.name;
    }

    /** Waits delay milliseconds. */
    public final Object runDelayed(long delay, Continuation continuation) {
        RetryContinuation frame;
        if (continuation instanceof RetryContinuation && (((RetryContinuation) continuation).label & Integer.MIN_VALUE) != 0) {
            frame = (RetryContinuation) continuation;
            frame.label -= Integer.MIN_VALUE;
        } else {
            frame = new RetryContinuation(this, continuation);
        }
        if (frame.label == 0) {
            frame.label = 1;
            frame.delay = delay;
            if (DelayKt.delay(delay, frame) == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                return IntrinsicsKt.getCOROUTINE_SUSPENDED();
            }
        } else {
            ResultKt.throwOnFailure(frame.result);
        }
        return Unit.INSTANCE;
    }
}
