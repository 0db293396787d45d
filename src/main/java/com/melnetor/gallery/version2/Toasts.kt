/*
 * Shows a string resource as a short toast.
 */
package com.melnetor.gallery.version2

import android.app.Activity
import android.widget.Toast

fun showToast(activity: Activity, resId: Int) {
    Toast.makeText(activity, resId, Toast.LENGTH_SHORT).show()
}
