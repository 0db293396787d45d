/*
 * Throttles taps with static, synchronized checks that all share one lastClickTime, so a check
 * that passes in any method restarts the wait for every other method. The lock flag is only stored
 * and read, and none of the checks consult it.
 */
package com.melnetor.gallery.util;

public class ClickUtil {

    private static long lastClickTime = 0l;

    private static boolean isLock = false;

    public synchronized static boolean isClickable() {

        long currentTime = System.currentTimeMillis();

        // The timestamp moves only when a click is accepted. Calls at 0, 600 and 1200 ms return
        // true, false, true, because the rejected call does not extend the wait.
        if ((currentTime - lastClickTime) > 1000l) {

            lastClickTime = currentTime;

            return true;

        }else {

            return false;

        }

    }

    /**
     * Same as isClickable() but with a gap in milliseconds chosen by the caller. A gap of 0
     * rejects only a second call made within the same millisecond.
     */
    public synchronized static boolean isClickable(long time) {

        long currentTime = System.currentTimeMillis();

        if ((currentTime - lastClickTime) > time) {

            lastClickTime = currentTime;

            return true;

        }else {

            return false;

        }

    }


    public synchronized static boolean isStatusReady() {

        long currentTime = System.currentTimeMillis();

        if ((currentTime - lastClickTime) > 500l) {

            lastClickTime = currentTime;

            return true;

        }else {

            return false;

        }

    }


    public synchronized static boolean isSave() {

        long currentTime = System.currentTimeMillis();

        if ((currentTime - lastClickTime) > 1000l) {

            lastClickTime = currentTime;

            return true;

        }else {

            return false;

        }

    }

    public synchronized static boolean isLocked() {

        return isLock;

    }


    /**
     * The Boolean is unboxed, so passing null throws a NullPointerException.
     */
    public synchronized static void setLock(Boolean isLock) {

        ClickUtil.isLock = isLock;

    }

}
