/*
 * Relays a watermark transcode's outcome from a Processor to a Flutter Result. Cancel, error and
 * finish each cancel the held transcoder, when there is one, and reply with a map carrying
 * isSuccess, errorCode, error and "video_destion_url". Error also deletes the destination. Finish
 * adds the source video's width and height rounded down to multiples of 16, and progress is only
 * logged.
 */
package com.lanrovo.face_ai.flutter_plugin_entry

import com.cydelor.codecsdk.base.bean.VideoInfo
import com.cydelor.codecsdk.base.codec.Processor
import com.cydelor.codecsdk.base.codec.Processor.ProcessorListener
import com.cydelor.codecsdk.base.errors.CodecError
import com.cydelor.codecsdk.base.errors.EncoderErrors
import com.cydelor.common.utils.FileUtils
import com.cydelor.common.utils.LogUtils

import io.flutter.Log
import io.flutter.plugin.common.MethodChannel

/**
 * Reports a watermark transcode outcome to Flutter exactly once per callback that replies.
 * onCancel, onError and onFinish each call result.success, so only one of them may fire per result.
 */
class WaterMarkExportListener(
    private val plugin: FlutterWaterMarkPlugin,
    private val transcoder: Processor?,
    private val startTime: Long, private val result: MethodChannel.Result,
    private val videoInfo: VideoInfo,
    private val sourcePath: String, val destinationUrl: String
) : ProcessorListener {
    /**
     * Nothing is done when the processor becomes ready.
     */
    override fun onReady(host: Processor) {
    }

    override fun onCancel(host: Processor) {
        transcoder?.cancel()

        result.success(
                mapOf<String, Any?>(
                        "isSuccess" to false, "errorCode" to -1,
                        "error" to "canceled",
                        "video_destion_url" to destinationUrl
                )
        )

    }

    override fun onError(host: Processor, error: CodecError) {
        // The fallback error only gets its own log line; after that it is handled like any other
        // error, with the output deleted and failure reported.
        if (error == EncoderErrors.mediaCodecVideoFallback) {
            LogUtils.d(
                    plugin.logTag,
                    "硬转码失败转软解码 code: " + error + ".code" + " msg: " + error + ".msg"
            )
        } else {
            LogUtils.d(plugin.logTag, "\n裁切转码失败了")
        }

        transcoder?.cancel()
        // On error the partial output is deleted.
        FileUtils.deleteRecursively(destinationUrl)

        println("addWaterMark export error " + error.code + " " + error.message)

        result.success(
                mapOf<String, Any?>(
                        "isSuccess" to false, "errorCode" to error.code,
                        "error" to error.message,
                        "video_destion_url" to destinationUrl
                )
        )


    }

    override fun onProgress(host: Processor, progress: Float) {
        LogUtils.d(
                plugin.logTag,
                "转码进度: " + (progress * 1000).toInt() / 1000.0f
        )
    }

    override fun onFinish(host: Processor) {
        transcoder?.cancel()

        // costTime is only meaningful if the caller passed startTime from
        // System.currentTimeMillis.
        Log.d(
                plugin.logTag,
                "addWaterMark export success costTime = " + (System.currentTimeMillis() - startTime) + "ms"
        )

        // Width and height come from videoInfo, not from the output file, and are rounded down to
        // multiples of 16: 1082x1924 is reported as 1072x1920.
        result.success(
                mapOf(
                        "isSuccess" to true,
                        "errorCode" to 0,
                        "error" to "",
                        "width" to videoInfo.width / 16 * 16,
                        "height" to videoInfo.height / 16 * 16,
                        "video_destion_url" to destinationUrl
                )
        )
    }
}
