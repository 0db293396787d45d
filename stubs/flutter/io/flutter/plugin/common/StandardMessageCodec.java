/* Stand-in for the Flutter engine (not served by any registry here): only the members this app calls. */
package io.flutter.plugin.common;

/** Creation params arrive already decoded (maps, lists, strings, numbers), as this codec yields them. */
public class StandardMessageCodec implements MessageCodec<Object> {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
