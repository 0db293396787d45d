package com.cydelor.mediabridgelib.util;

import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Times named steps: stopLogTime logs and returns the milliseconds since the tag's startLogTime. */
public class LogUtil {
    /**
     * Keyed by tag and shared across threads. Starting a tag again before stopping it replaces its
     * start time.
     */
    private static final Map<String, Long> startTimes = new ConcurrentHashMap<>();

    public static void startLogTime(String tag) {
        startTimes.put(tag, System.currentTimeMillis());
    }

    /** Returns 0 for a tag that was not started. */
    public static long stopLogTime(String tag) {
        // Removing the start time makes a second stop of the same tag report 0.
        Long start = startTimes.remove(tag);
        long cost = start == null ? 0 : System.currentTimeMillis() - start;
        Log.d(tag, "cost " + cost + "ms");
        return cost;
    }
}
