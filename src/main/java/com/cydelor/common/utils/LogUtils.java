/*
 * Wraps android.util.Log and drops a message when TrackerSettings is off, when disable() was
 * called without a later init(), or when the message is empty. It also keeps named timers:
 * startTimer records a start time under a tag, and stopTimer logs the elapsed milliseconds under
 * "Performance".
 */
package com.cydelor.common.utils;

import android.util.Log;

import java.util.HashMap;

public class LogUtils
{
  private static boolean disabled;
  /**
   * Per-tag start times; an entry lives from startTimer to its matching stopTimer.
   */
  private static HashMap<String, Long> timers = new HashMap<String, Long>();

  public static void d(String TAG, String msg) {
    if ((isLoggingDisabled()) || (app.helpers.AppHelpers.isEmpty(msg))) return;

    Log.d(TAG, msg);
  }

  public static void e(String TAG, String msg) {
    if ((isLoggingDisabled()) || (app.helpers.AppHelpers.isEmpty(msg))) return;

    Log.e(TAG, msg);
  }

  public static void logErrorFormat(String TAG, String msg, Object... args) {
    if ((isLoggingDisabled()) || (app.helpers.AppHelpers.isEmpty(msg))) return;

    // Always formats, so a literal % in msg must be escaped, whereas v formats only when args are
    // given.
    Log.e(TAG, String.format(msg, args));
  }

  public static void i(String TAG, String msg) {
    if ((isLoggingDisabled()) || (app.helpers.AppHelpers.isEmpty(msg))) return;

    Log.i(TAG, msg);
  }

  // Logging is suppressed while TrackerSettings is disabled, and after disable() until init()
  private static boolean isLoggingDisabled() {
    boolean required = (TrackerSettings.isEnabled()) && (!disabled);
    return !required;
  }

  public static void disable() {
    disabled = true;
  }

  public static void init() {
    disabled = false;
  }

  public static void startTimer(String tag) {
    if (isLoggingDisabled()) return;
    // A repeated start keeps the first start time.
    if (timers.containsKey(tag)) return;
    long time = System.currentTimeMillis();
    timers.put(tag, Long.valueOf(time));
    Log.v(tag, "=======timer start=======");
  }

  public static void stopTimer(String tag) {
    // If logging goes off between start and stop, the entry stays, and later starts with that tag
    // are ignored until a stop runs while logging is on.
    if (isLoggingDisabled()) return;
    if (!timers.containsKey(tag)) return;
    long endTime = System.currentTimeMillis();
    Long startTime = timers.get(tag);
    // Removing the entry lets the tag be timed again: a start at 1000 and a stop at 1250 log "tag
    // cost 250ms".
    timers.remove(tag);
    if (startTime == null) return;

    Log.v(tag, "=======timer end=======");
    Log.v("Performance", tag + " cost " + (endTime - startTime.longValue()) + "ms");
  }

  public static void v(String TAG, String msg, Object... args) {
    if ((isLoggingDisabled()) || (app.helpers.AppHelpers.isEmpty(msg))) return;

    Log.v(TAG, args.length > 0 ? String.format(msg, args) : msg);
  }

  public static void w(String TAG, String msg) {
    if ((isLoggingDisabled()) || (app.helpers.AppHelpers.isEmpty(msg))) return;

    Log.w(TAG, msg);
  }
}
