package app.vpn;

public final class ResultContinuation extends S2.c_2 {
    public final CoroutineTasks this$0;

    public ResultContinuation(CoroutineTasks tasks, S2.c_2 completion) {
        super(completion);
        this.this$0 = tasks;
    }

    public Object result;
    public int label;
    public long delay;
    public String name;
    public int counter;
    public int index;

    /**
     * Stores the resumed value and sets the top bit of label, then re-enters runNamed with null
     * and 0, passing this object along.
     */
    @Override
    public final Object i(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return CoroutineTasks.runNamed(this.this$0, null, 0L, this);
    }
}
