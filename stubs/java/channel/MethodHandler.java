package channel;

/**
 * Stand-in for the Flutter embedding (not served): the handler of a method channel, Flutter's
 * MethodChannel.MethodCallHandler.
 */
public interface MethodHandler {
    void onMethodCall(MethodInvocation call, ResultSink result);
}
