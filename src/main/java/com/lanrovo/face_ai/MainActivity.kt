/*
 * Registers the app's native channels when the engine is configured: five channels get handler
 * objects built on this activity, two plug-ins join the engine, the image-picker channel
 * dispatches three method names to one ImagePickerHandler, and the no-face dialog channel gets a
 * handler that also holds that channel. The picker is kept in a field because activity and
 * permission results arrive at the activity and have to be forwarded to it.
 */
package com.lanrovo.face_ai

import android.content.Intent
import com.lanrovo.face_ai.flutter_plugin_entry.CopyToExternalHandler
import com.lanrovo.face_ai.flutter_plugin_entry.DeviceInfoHandler
import com.lanrovo.face_ai.flutter_plugin_entry.DownloadCachePlugin
import com.lanrovo.face_ai.flutter_plugin_entry.FaceCheckHandler
import com.lanrovo.face_ai.flutter_plugin_entry.ImagePickerHandler
import com.lanrovo.face_ai.flutter_plugin_entry.FlutterWaterMarkPlugin
import com.lanrovo.face_ai.flutter_plugin_entry.ShareHandler
import com.lanrovo.face_ai.flutter_plugin_entry.ShowNoFaceDialogHandler
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import uf.dio.proxy.ProxyPlugin
import java.io.File

/** The app's start: sets each handler on its channel and adds the plug-ins to the engine. */
class MainActivity : FlutterActivity() {
    /**
     * Null until configureFlutterEngine runs; the result callbacks use ?. so earlier results only
     * reach super.
     */
    private var imagePicker: ImagePickerHandler? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor
        MethodChannel(messenger, "face_ai/share").setMethodCallHandler(ShareHandler(this))
        MethodChannel(messenger, "face_ai/copy_to_external").setMethodCallHandler(CopyToExternalHandler(this))
        MethodChannel(messenger, "face_ai/device_info").setMethodCallHandler(DeviceInfoHandler(this))
        MethodChannel(messenger, "face_ai/face_check").setMethodCallHandler(FaceCheckHandler(this))
        MethodChannel(messenger, "face_ai/water_mark").setMethodCallHandler(FlutterWaterMarkPlugin(this))
        flutterEngine.plugins.add(ProxyPlugin())
        flutterEngine.plugins.add(DownloadCachePlugin())
        // Each configuration builds a new picker and hands it the same fixed file in the cache
        // directory.
        val picker = ImagePickerHandler(this, File(cacheDir, "image_picker_temp.jpg"))
        imagePicker = picker
        // Names other than the three picker calls answer notImplemented, so Dart gets a
        // missing-method error instead of no reply.
        MethodChannel(messenger, "face_ai/image_picker").setMethodCallHandler { call, result ->
            when (call.method) {
                "pickSingleImage" -> picker.pickSingleImage(call, result)
                "pickImageMedia" -> picker.pickImageMedia(call, result)
                "pickVideoMedia" -> picker.pickVideoMedia(call, result)
                else -> result.notImplemented()
            }
        }
        val noFaceChannel = MethodChannel(messenger, "face_ai/no_face_dialog")
        // The channel exists before its handler so it can be passed in, letting the handler invoke
        // methods back on it.
        noFaceChannel.setMethodCallHandler(ShowNoFaceDialogHandler(this, noFaceChannel))
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwarded after super with its request code unchanged, whatever code it carries.
        imagePicker?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Permission results follow the same path: super first, then the picker if one exists.
        imagePicker?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
