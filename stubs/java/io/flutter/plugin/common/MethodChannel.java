package io.flutter.plugin.common;

import channel.MethodHandler;
import channel.MethodInvocation;
import channel.ResultSink;

/** Stand-in for the Flutter embedding (not served): a named method channel. */
public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodHandler handler) {
        if (handler == null) {
            messenger.methodHandlers.remove(name);
        } else {
            messenger.methodHandlers.put(name, handler);
        }
    }

    public void invokeMethod(String method, Object arguments) {
        invokeMethod(method, arguments, null);
    }

    /** The Dart side records the call; it answers nothing back. */
    public void invokeMethod(String method, Object arguments, ResultSink callback) {
        messenger.invokedOnDart(name).add(new MethodInvocation(method, arguments));
    }
}
