// Stand-in for the Flutter engine's messenger, written from this project's callers. Channels
// register their handlers under their names; a caller playing the Dart side sends method calls and
// listens to or cancels event channels by name. No codec: values pass as they are.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/**
 * A class here, whereas the real BinaryMessenger is an interface.
 */
public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        methodHandlers.put(channel, handler);
    }

    void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        streamHandlers.put(channel, handler);
    }

    /** Dart side: calls METHOD on CHANNEL; the reply goes to RESULT (not implemented where no handler is). */
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            // Runs the handler at once on the caller's thread; the real messenger delivers
            // messages on the platform thread.
            handler.onMethodCall(new MethodCall(method, arguments), result);
        }
    }

    /** Dart side: listens to CHANNEL; its events go to SINK. */
    public void listen(String channel, Object arguments, EventChannel.EventSink sink) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler != null) handler.onListen(arguments, sink);
    }

    /** Dart side: cancels its listening to CHANNEL. */
    public void cancel(String channel, Object arguments) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler != null) handler.onCancel(arguments);
    }
}
