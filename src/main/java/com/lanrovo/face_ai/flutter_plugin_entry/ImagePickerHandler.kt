/*
 * Runs one gallery pick at a time for Flutter. Each pick method stores the call and its Result,
 * then launches GallerySingleActivity through Gallery with request code 2357 for the single-photo
 * picker or 2361 for both media pickers. onActivityResult answers the stored Result and clears it,
 * and a second pick made while one is pending gets an "already_active" error. Code 2357 replies
 * with a one-element list holding the returned path or null. Code 2361 replies with the map stored
 * in loadMediaInfos under the returned path, or with an empty map. The companion also builds the
 * full-screen no-face dialog and logs an event over ShowNoFaceDialogHandler's channel.
 */
package com.lanrovo.face_ai.flutter_plugin_entry

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.TextView

import com.melnetor.gallery.Gallery
import com.melnetor.gallery.Property
import com.lanrovo.face_ai.gallery.GallerySingleActivity

import face.swap.changer.R

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

import java.io.File

class ImagePickerHandler(
    private val activity: Activity,
    tempImage: File
) : PluginRegistry.ActivityResultListener, PluginRegistry.RequestPermissionsResultListener {
    /**
     * A non-null pendingResult means a pick is in flight; startRequest sets it and clearPending
     * resets it after each reply.
     */
    private var pendingResult: MethodChannel.Result? = null
    private var pendingCall: MethodCall? = null

    fun checkPendingCall() {
        if (pendingCall == null) {
            return
        }
    }


    private fun clearPending() {
        pendingCall = null
        pendingResult = null
    }

    /**
     * Only pendingResult decides whether a request is active. When one is, this returns false
     * without touching the stored pair, so the first caller keeps its slot.
     */
    private fun startRequest(call: MethodCall, result: MethodChannel.Result) : Boolean {
        return if (pendingResult != null) {
            false
        } else {
            pendingCall = call
            pendingResult = result
            true
        }
    }

    fun pickSingleImage(call: MethodCall, result: MethodChannel.Result) {
        if (!startRequest(call, result)){
            replyAlreadyActive(result)
            return
        } else {
            selectSingleImage()
        }
    }


    fun pickImageMedia(call: MethodCall, result: MethodChannel.Result) {
        if (!startRequest(call, result)){
            replyAlreadyActive(result)
            return
        } else {
            selectImageMedia()
        }
    }

    fun pickVideoMedia(call: MethodCall, result: MethodChannel.Result) {
        if (!startRequest(call, result)){
            replyAlreadyActive(result)
            return
        } else {
            selectVideoMedia()
        }
    }

    private fun selectSingleImage() {
        val intent = Intent()
        intent.putExtra("intent_from_type", 1)
        Gallery.build(Property.ONLY_PHOTO)
            .addIntent(intent)
            .exec(activity, 2357, GallerySingleActivity::class.java)
    }


    /**
     * Both media pickers share request code 2361, so onActivityResult handles their results
     * identically.
     */
    private fun selectImageMedia() {
        val intent = Intent()
        intent.putExtra("intent_from_type", 2)
        Gallery.build(Property.ONLY_VIDEOS)
            .preferVideo(false)
            .addIntent(intent)
            .exec(activity, 2361, GallerySingleActivity::class.java)
    }


    private fun selectVideoMedia() {
        val intent = Intent()
        intent.putExtra("intent_from_type", 2)
        Gallery.build(Property.ALL)
            .preferVideo(true)
            .addIntent(intent)
            .exec(activity, 2361, GallerySingleActivity::class.java)
    }


    private fun replyAlreadyActive(result: MethodChannel.Result) {
        result.error("already_active", "Image picker is already active", null)
    }


    /**
     * Wraps the path in a list so Flutter always gets a one-element list, holding null on cancel.
     * If nothing is pending, for example when a result arrives twice, it returns without replying.
     */
    private fun finishWithPath(path: String?) {
        val r = pendingResult
        if (r == null) {
            return
        }
        val ret = ArrayList<String?>()
        ret.add(path)
        r.success(ret)
        clearPending()
    }

    /**
     * Null and empty maps both reply with an empty HashMap, so Flutter never receives null from
     * the media pickers.
     */
    private fun finishWithMap(map: Map<String, Any>?) {
        val r = pendingResult ?: return
        if (map != null && map.isNotEmpty()) {
            r.success(map)
            clearPending()
        } else {
            r.success(HashMap<String, Any>())
            clearPending()
        }
    }

    /**
     * Returns true only for its two request codes, so the Flutter embedding passes other codes on
     * to other listeners.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        when (requestCode) {
            2357 -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    val path = data.getStringExtra("intent_file_path")
                    finishWithPath(path)
                } else {
                    finishWithPath(null)
                }
                return true
            }
            2361 -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    val path = data.getStringExtra("intent_file_path")
                    // The returned path is used as a key into loadMediaInfos; the entry is removed
                    // so each stored result is delivered once.
                    val map = path?.let { loadMediaInfos.remove(it) }
                    if (map != null) {
                        finishWithMap(map)
                        return true
                    }
                }
                // Reached on cancel, missing data, a null path, or a path with no entry in
                // loadMediaInfos.
                finishWithMap(null)
                return true
            }
        }
        return false
    }

    /**
     * Claims every permission result as handled, whatever the request code.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ): Boolean {
        return true
    }

    companion object {

        /**
         * Process-wide map from a file path to its media details; onActivityResult removes and
         * returns the entry for the path the gallery reports.
         */
        @JvmField
        val loadMediaInfos: HashMap<String, Map<String, Any>> = hashMapOf()

        @JvmStatic
        fun showNoFaceDialog(context:Context, listener: View.OnClickListener?) {
            var event : MutableMap<String, Any> = mutableMapOf(
                    "eventName" to "face_detect_error_popup"
            )
            ShowNoFaceDialogHandler.getCurrentChannel()?.invokeMethod("logEvent", event)

            val dialog: Dialog = Dialog(context, R.style.noface_AlterDialog)

            dialog.setOnDismissListener(object : DialogInterface.OnDismissListener {
                override fun onDismiss(dialogInterface: DialogInterface?) {
                    listener?.onClick(null)
                }

            })
            val inflater = LayoutInflater.from(context)
            val window: Window?
            val parent =inflater.inflate(R.layout.dialog_alter_noface, null)
            // Taps on the whole content view go to DialogCloseClickListener, and taps on the
            // confirm text go to DialogConfirmClickListener.
            parent.setOnClickListener (DialogCloseClickListener(dialog))
            dialog.setContentView(parent)


            // Hides the status and navigation bars: through WindowInsetsController on Android 11
            // (API 30) and up, and through legacy system UI flags on older versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                dialog.getWindow()!!.getDecorView().getWindowInsetsController()!!.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars());
            } else {
                dialog.getWindow()!!.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_LOW_PROFILE);
            }

            window = dialog.getWindow()
            val params = window!!.attributes
            // Makes the dialog window fill the screen in both directions.
            params.width = WindowManager.LayoutParams.MATCH_PARENT
            params.height = WindowManager.LayoutParams.MATCH_PARENT
            window.attributes = params

            // Neither back nor outside touches dismiss the dialog, so only the content's click
            // listeners can close it and trigger listener.
            dialog.setCanceledOnTouchOutside(false)
            dialog.setCancelable(false)
            val confirmView =
                    dialog.findViewById<TextView>(R.id.alter_dialog_confirm)
            confirmView!!.setOnClickListener (DialogConfirmClickListener(dialog))
            // If show throws, the exception is printed and the dismiss listener never runs, so a
            // Flutter Result waiting on it gets no reply.
            try {
                dialog.show()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
