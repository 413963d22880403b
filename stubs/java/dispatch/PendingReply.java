package dispatch;

import io.flutter.plugin.common.MethodChannel;

/**
 * Stand-in for the Flutter embedding (not served): the reply the in-process messenger hands to a
 * handler. It keeps the first answer, as the Dart side would receive it.
 */
public final class PendingReply implements MethodChannel.Result {
    public boolean done;
    public Object result;
    public String errorCode;
    public String errorMessage;
    public boolean notImplemented;

    @Override
    public void success(Object result) {
        finish();
        this.result = result;
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        finish();
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public void notImplemented() {
        finish();
        this.notImplemented = true;
    }

    private void finish() {
        if (done) {
            throw new IllegalStateException("Reply already submitted");
        }
        done = true;
    }

    @Override
    public String toString() {
        if (!done) {
            return "(no reply yet)";
        }
        if (notImplemented) {
            return "notImplemented";
        }
        return errorCode != null ? "error " + errorCode + ": " + errorMessage : String.valueOf(result);
    }
}
