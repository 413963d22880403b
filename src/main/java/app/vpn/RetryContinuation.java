package app.vpn;

public final class RetryContinuation extends S2.c_2 {
    public final CoroutineTasks this$0;

    public RetryContinuation(CoroutineTasks tasks, S2.c_2 completion) {
        super(completion);
        this.this$0 = tasks;
    }

    public long delay;
    public Object result;
    public int label;

    /**
     * Stores the resumed value and sets the top bit of label, then re-enters runDelayed with this
     * object.
     */
    @Override
    public final Object i(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.runDelayed(0L, this);
    }
}
