package com.lanrovo.face_ai;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import standin.Device;

/** Test helper: the app as MainActivity joins it, called the way Dart calls it. */
public final class Channels {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    /** Calls the app sent towards Dart, as "channel method". */
    public final List<MethodCall> toDart = new ArrayList<>();

    public Channels() {
        // Installed before the activity is built, so what it sets up is already in place when
        // MainActivity starts.
        Device.install();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Every message the app sends towards Dart lands here in send order, and no Dart side
        // answers it.
        activity.getFlutterEngine().getDartExecutor().setDartReceiver((channel, call) -> toDart.add(call));
    }

    /** A reply: kind is "success", "error" or "notImplemented". */
    public static final class Reply {
        public String kind;
        public Object value;
        public String code;
    }

    /** Sends the call without waiting; the reply's kind stays null until it is answered. */
    public Reply send(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        // The callbacks only fill in the reply; nothing here runs the looper, so a handler that
        // posts its answer leaves kind null until someone idles.
        activity.getFlutterEngine().getDartExecutor().handleMessageFromDart(channel, new MethodCall(method, arguments),
                new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        reply.kind = "success";
                        reply.value = result;
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        reply.kind = "error";
                        reply.code = errorCode;
                    }

                    @Override
                    public void notImplemented() {
                        reply.kind = "notImplemented";
                    }
                });
        return reply;
    }

    /** Sends the call and runs the main looper until it is answered. */
    public Reply call(String channel, String method, Object arguments) {
        Reply reply = send(channel, method, arguments);
        // Two minutes, because some handlers only answer after work off the main thread has posted
        // back to the looper.
        idleUntil(() -> reply.kind != null, 120_000);
        return reply;
    }

    /**
     * Runs the main looper, then checks done, so the looper runs at least once even when done is
     * already true. A timeout of 0 is one idle pass, which callers use to flush posted work.
     * Failing to finish, or being interrupted, is an AssertionError.
     */
    public static void idleUntil(java.util.function.BooleanSupplier done, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("not done within " + timeoutMs + " ms");
            }
            try {
                // The short sleep lets background threads post their results before the next idle
                // pass.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
