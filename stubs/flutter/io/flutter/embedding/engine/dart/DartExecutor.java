/* Stand-in for the Flutter engine (not served by any registry here): only the members this app calls. */
package io.flutter.embedding.engine.dart;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/** The engine's messenger: routes Dart's calls to the handler set on their channel, in-process. */
public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private BiConsumer<String, MethodCall> dartReceiver = (channel, call) -> { };

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void send(String channel, MethodCall call, MethodChannel.Result callback) {
        // The callback is ignored, so Dart never answers a call sent from here.
        dartReceiver.accept(channel, call);
    }

    /** What the Dart side does with the calls this code sends it. */
    public void setDartReceiver(BiConsumer<String, MethodCall> receiver) {
        dartReceiver = receiver;
    }

    /** A call from Dart: answered by the channel's handler, or notImplemented when none is set. */
    public void handleMessageFromDart(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }
}
