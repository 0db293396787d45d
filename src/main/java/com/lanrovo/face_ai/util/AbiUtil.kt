/*
 * Reports whether the preferred ABI is neither arm64-v8a nor x86_64.
 */
package com.lanrovo.face_ai.util

import android.os.Build

object AbiUtil {

    val isLegacyAbi: Boolean
        get() = !primaryAbi.contains("v8a") && !primaryAbi.contains("x86_64")

    private var primaryAbi = Build.SUPPORTED_ABIS[0]
}
