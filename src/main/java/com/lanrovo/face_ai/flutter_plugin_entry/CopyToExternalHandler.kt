/*
 * Answers the Flutter method "copyToExternal" by placing a media file in shared storage and
 * replying with a URI string. The target folder is picked from the file-name suffix and the SDK
 * level. If a file of the same name already exists there, that file's URI is returned. Otherwise
 * MediaSaver.insertMedia is asked to add it, and the source file's own URI is the fallback.
 */
package com.lanrovo.face_ai.flutter_plugin_entry

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import com.lanrovo.face_ai.util.MediaSaver
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File

class CopyToExternalHandler(private val context: Context) : MethodChannel.MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "copyToExternal" -> {
                // The call argument must be the path string itself.
                val imagePath = call.arguments as String
                val fileName = File(imagePath).name
                // The suffix test is case-sensitive, so "clip.MP4" goes to the pictures folder.
                val isVideo = fileName.endsWith(".mp4")
                // The test is strictly greater, so Android 10 (Q) itself takes the DCIM branch;
                // both branches end in '/' so the file name can be appended directly.
                val relativePath = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                    StringBuilder().append(
                        Environment.getExternalStoragePublicDirectory(if (isVideo) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES).absolutePath
                    ).append('/').append("facemage")
                        .append('/').toString()
                } else {
                    Environment.getExternalStorageDirectory().absolutePath + "/DCIM/facemage/"
                }
                println("org $imagePath to $relativePath$fileName")
                val tgtFilePath = relativePath + fileName
                val externalDirName = "facemage"
                var targetExists = false
                try {
                    val tgtFile = File(tgtFilePath)
                    // Any exception here leaves targetExists false, so the insert path is taken.
                    targetExists = tgtFile.exists()
                } catch (ignore: Exception) {
                }
                // Only the name is compared, so a different file with the same name returns the
                // existing file's URI and nothing is copied.
                val url = if (targetExists) {
                    Uri.fromFile(File(relativePath + fileName))
                } else {
                    MediaSaver.insertMedia(
                        context,
                        imagePath,
                        relativePath,
                        externalDirName
                    ) ?: Uri.fromFile(File(imagePath))
                }
                result.success(url.toString())
            }
            else -> result.notImplemented()
        }
    }
}
