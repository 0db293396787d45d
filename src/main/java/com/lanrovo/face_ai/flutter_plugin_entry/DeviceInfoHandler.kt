/*
 * Answers the Flutter method-channel call "getDeviceInfo" with a one-entry map whose "level" key
 * holds DevicePerformance.performanceLevel for the held activity, and answers any other method
 * name with notImplemented.
 */
package com.lanrovo.face_ai.flutter_plugin_entry

import android.app.Activity

import com.lanrovo.face_ai.util.DevicePerformance

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class DeviceInfoHandler(private val activity: Activity) : MethodChannel.MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getDeviceInfo" -> {
                val level = DevicePerformance.performanceLevel(activity)
                result.success(mapOf("level" to level))
            }
            else -> {
                result.notImplemented()
            }
        }
    }
}
