package com.lanrovo.face_ai.flutter_plugin_entry

import android.app.Dialog
import android.view.View

/** Closes the dialog when its confirm button is tapped. */
class DialogConfirmClickListener(private val dialog: Dialog) : View.OnClickListener {
    /**
     * v is ignored and may be null, and any tap on the listened view closes the dialog.
     */
    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
