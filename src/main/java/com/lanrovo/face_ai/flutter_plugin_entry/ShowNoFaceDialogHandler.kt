/*
 * Answers "showNoFaceDialog" by showing the no-face dialog and replying true when it is dismissed.
 * Creating a handler stores its channel in the companion, so getCurrentChannel returns the most
 * recently created handler's channel for ImagePickerHandler's event logging.
 */
package com.lanrovo.face_ai.flutter_plugin_entry

import android.app.Activity

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class ShowNoFaceDialogHandler(private val activity: Activity, private val channel: MethodChannel) : MethodChannel.MethodCallHandler {
    init {
        Companion.currentChannel = channel

    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "showNoFaceDialog" -> {
                val dialogClicked = ResultClickListener(result)
                ImagePickerHandler.showNoFaceDialog(activity, dialogClicked)
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    companion object {

        @JvmStatic
        fun getCurrentChannel(): MethodChannel? {
            return currentChannel
        }

        private var currentChannel: MethodChannel? = null
    }
}
