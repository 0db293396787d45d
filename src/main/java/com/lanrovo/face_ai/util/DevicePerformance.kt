/*
 * Rates the device from 0 to 2 using total RAM, screen density and screen width. Both the memory
 * reading and the final level are cached in the object's fields for the life of the process, with
 * no synchronization. performanceLevel calls readTotalMemoryMb, takes the median of three
 * sub-levels and then applies overrides for old platforms, 32-bit ABIs and low memory.
 */
package com.lanrovo.face_ai.util

import android.content.Context
import android.os.Build
import com.cydelor.common.utils.DimenUtils
import java.io.BufferedReader
import java.io.FileReader
import java.io.IOException
import java.util.regex.Pattern

object DevicePerformance {
    /**
     * 0 means the value has not been read yet. Only a successful parse is stored, so after a
     * failed read the 2048 fallback is returned and the file is read again on the next call.
     */
    private var cachedMemoryMb = 0
    /**
     * -1 marks the level as not yet computed; any computed level is 0 to 2.
     */
    private var cachedPerformanceLevel = -1

    /**
     * 获取总内存 单位M
     */
    fun readTotalMemoryMb(): Int {
        if (cachedMemoryMb > 0) {
            return cachedMemoryMb
        }
        // Reads only the first line of /proc/meminfo, which is the MemTotal entry in kB.
        val memTotalLine = try {
            val reader = FileReader("/proc/meminfo")
            val br = BufferedReader(reader, 8192)
            val s = br.readLine()
            br.close()
            s
        } catch (e: IOException) {
            null
        }
        if (memTotalLine != null) {
            // Strips every non-digit, so "MemTotal: 3915776 kB" becomes "3915776", and dividing by
            // 1024 gives 3824 MB.
            val pattern = Pattern.compile("[^0-9]")
            val matcher = pattern.matcher(memTotalLine)
            val re = matcher.replaceAll("")
            val s = re.toCharArray()
            // Trim leading and trailing whitespace
            var ok = false
            var l = 0
            var r = s.size - 1
            while (l <= r) {
                val c = if (ok) s[r] else s[l]
                if (c <= ' ') {
                    if (ok) {
                        r--
                    } else {
                        l++
                    }
                } else {
                    if (ok) break
                    ok = true
                }
            }

            cachedMemoryMb = re.subSequence(l, r + 1).toString().toInt() / 1024
            return cachedMemoryMb
        }
        return 2048
    }

    fun performanceLevel(context: Context?): Int {
        if (cachedPerformanceLevel >= 0) {
            return cachedPerformanceLevel
        }
        // Only API levels above 23 on a 64-bit primary ABI are rated; everything else gets 0.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M && !AbiUtil.isLegacyAbi) {

            // Under 3072 MB is level 0, 3072 to 4096 inclusive is level 1, and more is level 2.
            // For example, 3824 MB gives level 1.
            val memoryLevel = if (readTotalMemoryMb() < 3 * 1024) {
                0
            } else if (readTotalMemoryMb() in 3 * 1024..4 * 1024) {
                1
            } else {
                2
            }

            var densityLevel: Int
            val metrics = context?.resources?.displayMetrics
            // A null context or a density below 2 gives level 0, 2 up to 3 gives level 1, and 3 or
            // more gives level 2.
            densityLevel = if (metrics == null || metrics.density < 2) {
                0
            } else if (metrics.density >= 2 && metrics.density < 3) {
                1
            } else {
                2
            }


            val widthPixels = DimenUtils.getScreenWidth(context)
            val heightPixels = DimenUtils.getScreenHeight(context)

            // A width of exactly 720 px gives level 1.
            var screenLevel = if (widthPixels > 720) {
                2
            } else if (widthPixels < 720) {
                0
            } else {
                1
            }
            var ram = readTotalMemoryMb().toDouble()
            // For 1080 x 2340, the estimate is 2527200 * 1.5 / 1024, about 3702 MB. A device with
            // 3824 MB keeps its screen level, while one with 3000 MB drops it by one.
            val screenMemoryMb = widthPixels * heightPixels * 1.5 / 1024
            if (ram < screenMemoryMb && screenLevel > 0) {
                screenLevel--
            }

            // Median of the three levels
            val levels = intArrayOf(memoryLevel, densityLevel, screenLevel)
            levels.sort()
            cachedPerformanceLevel = levels[1]
            // Devices at or below 2048 MB get level 0 whatever the median is; this includes a
            // failed memory read, which reports 2048.
            if (readTotalMemoryMb() <= 2048) {
                cachedPerformanceLevel = 0
            }
        } else {
            cachedPerformanceLevel = 0
        }
        return cachedPerformanceLevel
    }
}
