package com.cydelor.opengllib.util;

/**
 * GL state shared by the readers; nothing sets it yet.
 */
public final class GlUtils {
    public static int state = 0;

    private GlUtils() {
    }
}
