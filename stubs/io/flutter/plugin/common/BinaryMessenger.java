// Stand-in for the Flutter embedding's BinaryMessenger (the Flutter engine is not served here).
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Joins the app's method channels to the Dart side, which tests and the start example play:
 * they deliver calls to a named channel and read what the app sent to Dart.
 */
public final class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final Map<String, List<MethodCall>> sentToDart = new HashMap<>();

    void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    void sendToDart(String channel, MethodCall call) {
        sentToDart.computeIfAbsent(channel, key -> new ArrayList<>()).add(call);
    }

    /** Dart side: delivers a call to the channel's handler, which answers through result. */
    public void deliverFromDart(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }

    /** Dart side: the calls the app has sent on a channel, oldest first. */
    public List<MethodCall> sentToDart(String channel) {
        return sentToDart.getOrDefault(channel, new ArrayList<>());
    }
}
