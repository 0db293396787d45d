/* Stand-in for the Flutter engine (not served by any registry here): only the members this app calls. */
package io.flutter.plugin.common;

import java.util.Map;

/** A call from Dart: a method name and its decoded arguments (a map, list, string, number or null). */
public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments == null) {
            return null;
        }
        if (arguments instanceof Map) {
            return (T) ((Map<?, ?>) arguments).get(key);
        }
        // JSONObject arguments throw here; Flutter's reads them.
        throw new ClassCastException();
    }
}
