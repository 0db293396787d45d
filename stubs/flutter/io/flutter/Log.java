/* Stand-in for the Flutter engine (not served by any registry here): only the members this app calls. */
package io.flutter;

public final class Log {
    private Log() {}

    public static void d(String tag, String message) {
        android.util.Log.d(tag, message);
    }
}
