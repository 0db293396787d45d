/*
 * Handles two Flutter calls. "shareVideo" turns "video_url" into a URI and passes it to the
 * AppHelpers share method chosen by "platform". It replies with isSuccess, errorCode 0 and an
 * error text. "jumpIns" opens an Instagram profile in the Instagram app, falling back to "webUrl"
 * in any app that views it. Any other name gets notImplemented.
 */
package com.lanrovo.face_ai.flutter_plugin_entry

import android.app.Activity
import android.content.Intent
import android.net.Uri

import app.helpers.AppHelpers
import androidx.core.content.FileProvider
import androidx.core.net.toUri

import com.cydelor.common.utils.LogUtils

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.File

class ShareHandler(private val activity: Activity) : MethodChannel.MethodCallHandler {

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "shareVideo" -> {
                var error = ""
                var videoUrl = call.argument<String>("video_url")
                var platform = call.argument<Int>("platform")
                println("currentImagePath " + videoUrl + " toShare to " + platform)
                // A missing "video_url" throws here, before any reply is sent.
                videoUrl!!
                val uri = if (videoUrl.startsWith("file://")) {
                    val file = File(videoUrl.toUri().path!!)
                    FileProvider.getUriForFile(activity, activity.applicationContext.packageName, file)
                } else {
                    videoUrl.toUri()
                }

                var isSuccess = true

                // 0 is Facebook, 1 WhatsApp, 2 Instagram and 3 the system chooser; any other or
                // missing value shares nothing and still replies isSuccess true.
                when (platform) {
                    0 -> {
                        // The install check only sets isSuccess; the share call runs even when the
                        // app is absent, and only an exception from it fills error.
                        isSuccess = AppHelpers.isInstalled(activity, "com.facebook.katana")

                        try {
                            AppHelpers.shareToFacebook(activity, uri, "video")
                        } catch (e: Exception) {
                            isSuccess = false
                            error = e.toString()
                        }
                    }
                    1 -> {
                        val pkgName = "com.whatsapp"
                        isSuccess = AppHelpers.isInstalled(activity, pkgName)

                        try {
                            AppHelpers.shareToWhatsApp(activity, uri, "video")
                        } catch (e: Exception) {
                            isSuccess = false
                            error = e.toString()
                        }
                    }
                    2 -> {
                        isSuccess = AppHelpers.isInstalled(activity, "com.instagram.android")

                        try {
                            AppHelpers.shareToInstagram(activity, uri, "video", false)
                        } catch (e: Exception) {
                            isSuccess = false
                            error = e.toString()
                        }
                    }
                    3 -> {
                        try {
                            AppHelpers.shareWithChooser(activity, uri, "video")
                        } catch (e: Exception) {
                            isSuccess = false
                            error = e.toString()
                        }
                    }
                }
                // errorCode is 0 on every outcome, so callers must read isSuccess and error.
                result.success(mapOf("isSuccess" to isSuccess, "errorCode" to 0, "error" to error))
            }
            "jumpIns" -> {
                var designerName = call.argument<String>("designerName")
                var webUrl = call.argument<String>("webUrl")
                LogUtils.d("insJump", designerName+" , "+webUrl)
                // Targets the Instagram app's "_u/" profile URL. If starting that activity throws,
                // webUrl is opened instead.
                var intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/_u/$designerName"))
                intent.setPackage("com.instagram.android")
                try {
                    activity.startActivity(intent)
                }catch (e:Exception){

                    intent = Intent(Intent.ACTION_VIEW, Uri.parse(webUrl))
                    activity.startActivity(intent)

                }
                // Replies true whichever of the two intents was started.
                result.success(true)
            }

            else -> {
                result.notImplemented()
            }
        }
    }
}
