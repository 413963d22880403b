package channel;

/**
 * Stand-in for the Flutter embedding (not served): the reply to a method call, Flutter's
 * MethodChannel.Result.
 */
public interface ResultSink {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
}
