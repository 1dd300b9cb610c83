// Stand-in for the Flutter embedding's MethodCall (the Flutter engine is not served here).
package io.flutter.plugin.common;

import java.util.Map;

/** A call from Dart: the method name and its arguments, a map for named ones. */
public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        return arguments instanceof Map ? (T) ((Map<?, ?>) arguments).get(key) : null;
    }
}
