/*
 * Reports whether the running device's Build.MODEL is in a fixed set of model names, logging the
 * model on every call. MediaTranscodeTask uses the answer to pick its compat video reader.
 */
package com.cydelor.codecsdk.base.util;

import android.os.Build;

import com.cydelor.common.utils.LogUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * 过滤一些特殊的设备机型
 */
public class DeviceUtils {

    private static final Set<String> models;
    public static final int FLAG = 0;

    static {
        models = new HashSet<>();
        models.add("SM-N920K");
    }

    public static boolean isSpecialModel() {
        LogUtils.e("DeviceUtils", "device model: " + Build.MODEL);
        return models.contains(Build.MODEL);
    }
}
