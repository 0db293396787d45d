/* Stand-in for the Flutter engine (not served by any registry here): only the members this app calls. */
package io.flutter.plugin.common;

/** Carries method calls between Dart and this code. Calls stay in-process: no bytes are encoded. */
public interface BinaryMessenger {
    /** Sets (or with null clears) the handler that answers Dart's calls on the channel. */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Sends a call from this code towards Dart. */
    void send(String channel, MethodCall call, MethodChannel.Result callback);
}
