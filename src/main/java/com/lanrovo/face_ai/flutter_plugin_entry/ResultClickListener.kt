/*
 * Replies true to the wrapped Flutter Result on each click; a Result accepts only one reply.
 */
package com.lanrovo.face_ai.flutter_plugin_entry

import android.view.View

import io.flutter.plugin.common.MethodChannel

class ResultClickListener(private val result: MethodChannel.Result) : View.OnClickListener {
    override fun onClick(v: View?) {
        result.success(true)
    }
}
