/* Stand-in for the Flutter engine (not served by any registry here): only the members this app calls. */
package io.flutter.plugin.common;

/** Marker for the codec a platform view factory decodes its creation params with. */
public interface MessageCodec<T> {
}
