// Stand-in for Flutter's io.flutter.plugin.common.MethodCall (the Flutter embedding is not served by any registry we reach).
package io.flutter.plugin.common;

import java.util.Map;

/** A method name and its arguments, as Dart sends them on a MethodChannel. */
public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The value under key when the arguments are a Map; null when absent or not a map. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (!(arguments instanceof Map)) {
            return null;
        }
        return (T) ((Map<?, ?>) arguments).get(key);
    }
}
