/*
 * Tells callers whether a click comes within 500 ms of the last accepted click.
 */
package com.cydelor.common.utils;

public class ClickThrottle
{
  private static long lastClickTime;

  public static synchronized boolean isFastClick()
  {
    long time = System.currentTimeMillis();

    boolean fastClick;
    // Only accepted clicks move lastClickTime, so taps at t, t+400 and t+600 ms give false, true,
    // false.
    if (time - lastClickTime > 500L)
    {
      lastClickTime = time;
      fastClick = false;
    }
    else
    {
      fastClick = true;
    }
    return fastClick;
  }
}
