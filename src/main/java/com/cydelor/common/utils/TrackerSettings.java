/*
 * Holds one static switch, false until setEnabled(true), that gates LogUtils output and the timed
 * main-thread posting in DimenUtils; assertTrue throws AssertionError only while the switch is on.
 */
package com.cydelor.common.utils;

public class TrackerSettings
{
  private static boolean enabled;

  public static void assertTrue(boolean expression)
  {
    if (!enabled)
    {
      return;
    }

    if (!expression)
    {
      throw new AssertionError();
    }
  }

  public static boolean isEnabled()
  {
    return enabled;
  }

  public static boolean isDisabled()
  {
    return !enabled;
  }

  public static void setEnabled(boolean enabled)
  {
    TrackerSettings.enabled = enabled;
  }
}
