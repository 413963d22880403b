/*
 * Suspension frame for CoroutineTasks.runNamed: its fields keep that function's state across
 * suspensions, and each resume stores the result, sets the top bit of label and calls runNamed
 * again with null, 0 and this frame.
 */
package app.vpn;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ResultContinuation extends ContinuationImpl {
    public final CoroutineTasks tasks;

    public ResultContinuation(CoroutineTasks tasks, Continuation completion) {
        super(completion);
        this.tasks = tasks;
    }

    public Object result;
    public int label;
    public long delay;
    public String name;
    public int counter;
    public int index;

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return CoroutineTasks.runNamed(this.tasks, null, 0L, this);
    }
}
