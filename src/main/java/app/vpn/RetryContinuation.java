/*
 * Suspension frame for CoroutineTasks.runDelayed: delay, result and label hold its state, and each
 * resume records the result, sets the top bit of label and calls runDelayed again with 0 and this
 * frame.
 */
package app.vpn;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class RetryContinuation extends ContinuationImpl {
    public final CoroutineTasks tasks;

    public RetryContinuation(CoroutineTasks tasks, Continuation completion) {
        super(completion);
        this.tasks = tasks;
    }

    public long delay;
    public Object result;
    public int label;

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.tasks.runDelayed(0L, this);
    }
}
