package io.flutter.plugin.common;

import dispatch.PendingReply;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Flutter embedding (not served): an in-process messenger that plays the Dart
 * side. Channels register their handlers here; the Dart-side calls below reach them directly,
 * with no codec, and what Android invokes on Dart is kept per channel.
 */
public class BinaryMessenger {
    final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();
    final Map<String, BasicMessageChannel.MessageHandler> messageHandlers = new HashMap<>();
    final Map<String, List<MethodCall>> invokedOnDart = new HashMap<>();

    /** Dart calls method on channel; the reply is filled in now or later on the main thread. */
    public PendingReply invokeMethod(String channel, String method, Object arguments) {
        PendingReply reply = new PendingReply();
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        }
        return reply;
    }

    /** Dart listens to an event channel; the events arrive in the returned list. */
    public List<Object> listen(String channel, Object arguments) {
        List<Object> events = new ArrayList<>();
        streamHandlers.get(channel).onListen(arguments, new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                events.add(event);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                events.add("error " + errorCode + ": " + errorMessage);
            }

            @Override
            public void endOfStream() {
            }
        });
        return events;
    }

    /** Dart stops listening to an event channel. */
    public void cancel(String channel, Object arguments) {
        streamHandlers.get(channel).onCancel(arguments);
    }

    /**
     * Dart sends a message on a basic message channel; the reply arrives in the returned list. A
     * list message arrives as an ArrayList, as Flutter's codec decodes it.
     */
    public List<Object> send(String channel, Object message) {
        List<Object> replies = new ArrayList<>();
        Object decoded = message instanceof List ? new ArrayList<>((List<?>) message) : message;
        messageHandlers.get(channel).onMessage(decoded, replies::add);
        return replies;
    }

    /** The methods Android invoked on Dart over channel, oldest first. */
    public List<MethodCall> invokedOnDart(String channel) {
        return invokedOnDart.computeIfAbsent(channel, key -> new ArrayList<>());
    }
}
