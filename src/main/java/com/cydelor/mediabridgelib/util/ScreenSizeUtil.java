package com.cydelor.mediabridgelib.util;

import android.content.Context;

import com.cydelor.common.utils.DimenUtils;

/** The screen size, read once from DimenUtils and kept for callers without a Context. */
public class ScreenSizeUtil {
    private static int sScreenWidth = -1;

    public static void initScreenSize(Context context) {
        // The width is read only here, so later size changes are not seen until this runs again.
        sScreenWidth = DimenUtils.getScreenWidth(context);
    }

    /** -1 until initScreenSize has run. */
    public static int getScreenWidth() {
        return sScreenWidth;
    }
}
