package ui;

import io.flutter.plugin.common.MethodChannel;

/**
 * Run on the UI thread: replies value to a call whose work ran on a worker thread.
 */
public final class ReplyTask implements Runnable {
    public final MethodChannel.Result result;
    public final int kind;
    public final Object value;

    public ReplyTask(MethodChannel.Result result, int kind, Object value) {
        this.result = result;
        this.kind = kind;
        this.value = value;
    }

    @Override
    public final void run() {
        this.result.success(this.value);
    }
}
