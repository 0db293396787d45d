/*
 * Answers two Flutter method-channel calls by re-encoding a video through a transcoder from
 * CodecFactory. "trim" reads the source video's info, shrinks it so its longest edge is at most
 * 1280 and aligns both sides to 16, pads the requested window, and on finish grabs a frame as a
 * thumbnail on a background coroutine before replying on the main thread. "addWaterMark" returns
 * an existing output file from the cache at once; otherwise it builds codec parameters with the
 * watermark bitmap and the caller's rect and hands completion to WaterMarkExportListener. Any
 * other method name is answered with notImplemented.
 */
package com.lanrovo.face_ai.flutter_plugin_entry

import android.content.Context
import android.graphics.Point
import android.media.MediaMetadataRetriever
import com.lanrovo.face_ai.util.WatermarkManager
import com.cydelor.codecsdk.base.auto.CodecFactory
import com.cydelor.codecsdk.base.bean.VideoInfo
import com.cydelor.codecsdk.base.codec.Processor
import com.cydelor.codecsdk.base.errors.CodecError
import com.cydelor.codecsdk.base.errors.EncoderErrors
import com.cydelor.codecsdk.base.util.VideoInfoUtil
import com.cydelor.codecsdk.base.param.CodecParam
import com.cydelor.codecsdk.ffmpeg.util.FFmpegUtil
import com.cydelor.common.utils.DimenUtils
import com.cydelor.common.utils.FileUtils
import com.cydelor.common.utils.LogUtils
import com.cydelor.common.utils.bitmap.BitmapUtils
import io.flutter.Log
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds only the context. Each call builds its own parameters and transcoder, so calls share no
 * per-call state.
 */
class FlutterWaterMarkPlugin(context: Context) :
    MethodChannel.MethodCallHandler {

    /**
     * Used for reading video info, the cache directory, screen size and dp conversion.
     */
    private val appContext = context

    val logTag = "FlutterWaterMarkPlugin"

    init {
        // FFmpeg is set up once per plugin instance, before any call can reach onMethodCall.
        FFmpegUtil.initFFmpeg()
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "trim") {
            // A missing argument makes the non-null assertion throw inside onMethodCall, so no
            // result is sent for that call.
            val videoPath = call.argument<String>("video_url")!!
            val videoDest = call.argument<String>("video_destination_url")!!
            // Reading the value as Number and converting with toLong accepts both Int and Long
            // values from Dart.
            val start = call.argument<Number>("start")!!.toLong()
            val end = call.argument<Number>("end")!!.toLong()

            // This is the only reply path for "trim". The trailing Unit makes the lambda return
            // Unit, so callers can use it as a statement.
            val finishBlock = { res: Boolean, videoUrl: String, width: Double, height: Double, thumbnail: String ->
                Log.d(
                    logTag,
                    "transVideo ret:$res, $videoUrl, ${width}x${height}, $thumbnail"
                )
                result.success(
                    mapOf(
                        "isSuccess" to res,
                        "video_destination_url" to videoUrl,
                        "width" to width,
                        "height" to height,
                        "thumbnail" to thumbnail,
                    )
                )
                Unit
            }

            val videoInfo = VideoInfo()
            VideoInfoUtil.loadVideoInfo(appContext, videoPath, videoInfo)
            // Example: a 1920x1080 source gives maxEdge 1920 and scale 1.5, which yields 1280x720.
            // A 3840x2160 source gives scale 3 and the same 1280x720. Sources whose longest edge
            // is 1280 or less keep scale 1.
            val maxEdge = max(videoInfo.width, videoInfo.height)
            // 如果大于 1280 先缩小
            val scaleSize = when {
                maxEdge > 1280 -> maxEdge / 1280f
                else -> 1f
            }
            var finalWidth = (videoInfo.width / scaleSize).toInt()
            var finalHeight = (videoInfo.height / scaleSize).toInt()
            // Integer division floors each side to a multiple of 16. For example, 1000x562 becomes
            // 992x560.
            finalWidth = finalWidth / 16 * 16
            finalHeight = finalHeight / 16 * 16

            val params = CodecParam().also {
                it.inputPath = videoPath
                it.outputPath = videoDest

                // Example: start 2000 and end 5000 give visualStart 1900 and visualDuration
                // 3000+100+1900 = 5000. If the video's duration is 4000, the clamp lowers this to
                // 4000. A start below 100 floors visualStart at 0.
                var visualStart = max(start - 100, 0L)
                var visualDuration = end - start + 100 + visualStart
                if (visualDuration > videoInfo.duration) {
                    visualDuration = videoInfo.duration
                }
                // If the check fails, startTime and duration are not set here and keep whatever
                // defaults CodecParam has.
                if (visualDuration != 0L && visualDuration >= visualStart) {
                    it.startTime = visualStart
                    it.duration = visualDuration
                }

                it.encodeType = 3

                // A side under 16 pixels aligns to 0. In that case the encoder's video size,
                // rotation and bitrate are not set here.
                if (finalWidth != 0 && finalHeight != 0) {
                    it.video.let { param ->
                        if (videoInfo.rotation % 180 != 0) {
                            param.height = finalWidth
                            param.width = finalHeight
                        } else {
                            param.height = finalHeight
                            param.width = finalWidth
                        }

                        param.rotate = videoInfo.rotation
                        // Bitrate is two bits per output pixel. For example, 1280x720 gives
                        // 1,843,200.
                        param.bitrate = 2 * finalHeight * finalWidth
                    }
                }

                // Frame rates above 30 are capped at 30. Lower rates leave the encoder's frame
                // rate untouched here.
                if (videoInfo.frameRate > 30f) {
                    it.video.frameRate = 30f
                }

            }
            LogUtils.init()
            LogUtils.i(logTag, "videoPath:$videoPath $videoInfo, ${params.video.width}x${params.video.height}, $start $end")

            val transcoder = CodecFactory.createTranscoder(appContext, 1)
            transcoder.process(
                params,
                object : Processor.ProcessorListener {
                    override fun onReady(host: Processor) {
                        LogUtils.i(logTag, "转码onStart")
                    }

                    // Every error, including the hardware-to-software fallback case, cancels the
                    // transcoder, deletes the partial output and replies with a failure.
                    override fun onError(host: Processor, error: CodecError) {
                        if (error == EncoderErrors.mediaCodecVideoFallback) {
                            LogUtils.i(
                                logTag,
                                "硬转码失败转软解码 code: ${error.code} msg: ${error.message}"
                            )
                        } else {
                            LogUtils.i(logTag, "\n裁切转码失败了")
                        }

                        LogUtils.i(
                            logTag,
                            "裁剪转码失败 code: ${error.code} msg: ${error.message}"
                        )
                        transcoder?.cancel()
                        FileUtils.deleteRecursively(videoDest)
                        finishBlock(false, "", 0.0, 0.0, "")
                    }

                    override fun onProgress(host: Processor, pro: Float) {
                        // Progress is truncated to three decimals, so 0.12345 logs as 0.123.
                        LogUtils.i(logTag, "转码进度: ${(pro * 1000).toInt() / 1000.0f}")
                    }

                    override fun onFinish(host: Processor) {
                        transcoder?.cancel()
                        LogUtils.i(logTag, "转码完成")
                        LogUtils.i(
                            logTag,
                            "videoPath:$videoPath $videoInfo, ${params.video.width}x${params.video.height}, $start $end"
                        )
                        // Frame extraction and JPEG writing run on Dispatchers.Default to keep
                        // them off the callback thread. The reply is switched back to Main,
                        // because Flutter expects MethodChannel.Result to be called on the
                        // platform thread.
                        CoroutineScope(Dispatchers.Default).launch {
                            var thumbnail = ""
                            var media: MediaMetadataRetriever? = null
                            // Any exception while reading the frame or saving it is swallowed. The
                            // call still reports success, with an empty thumbnail.
                            try {
                                media = MediaMetadataRetriever()
                                media.setDataSource(videoDest)
                                val bit = media.frameAtTime
                                if (bit != null) {
                                    // The thumbnail path is the output path with ".mp4" replaced
                                    // by ".png". It is reported only when saveJpeg returns true.
                                    val jpgPath = videoDest.replace(".mp4", ".png")
                                    if (BitmapUtils.saveJpeg(bit, jpgPath)) {
                                        thumbnail = jpgPath
                                    }
                                }
                            } catch (e: Exception) {
                            } finally {
                                // Release has its own try block, so a failure there cannot stop
                                // the reply below.
                                try {
                                    media?.release()
                                } catch (e: Exception) {
                                }
                            }

                            var width = finalWidth.toDouble()
                            var height = finalHeight.toDouble()
                            // The reported size matches the width and height given to the encoder.
                            // For example, aligned 1280x720 with 90 degree rotation is reported as
                            // 720x1280.
                            if (videoInfo.rotation % 180 != 0) {
                                width = finalHeight.toDouble()
                                height = finalWidth.toDouble()
                            }
                            withContext(Dispatchers.Main) {
                                finishBlock(true, videoDest, width, height, thumbnail)
                            }
                        }
                    }

                    // Cancellation replies with a failure, like onError, but does not delete the
                    // output file.
                    override fun onCancel(host: Processor) {
                        transcoder?.cancel()
                        finishBlock(false, "", 0.0, 0.0, "")
                    }
                })
        } else if (call.method == "addWaterMark") {
            // The start time is passed to the listener. "rect" must hold at least four values,
            // read as left, top, right and bottom.
            val transStartTime = System.currentTimeMillis()
            // 传入的视频地址
            val videoPath = call.argument<String>("video_url")!!
            // 用户框选的范围
            val rect = call.argument<List<Double>>("rect")!!
            // 框选范围（左、上、右、下）
            val maskRect = android.graphics.RectF(
                rect[0].toFloat(),
                rect[1].toFloat(),
                rect[2].toFloat(),
                rect[3].toFloat()
            )

            // 拿视频生成的水印视频名字命名目标名字
            var tempDestName = File(videoPath).name
            // For example, "clip.mp4" becomes "clip_w.mp4", while a name already ending in
            // "_w.mp4" is kept. So both map to the same cache file.
            if (!tempDestName.endsWith("_w.mp4")) {
                tempDestName = tempDestName.replace(".mp4", "_w.mp4")
            }
            val tmpWaterMarkOutputPath = appContext.cacheDir.absolutePath + "/tmp_watermark/" + tempDestName
            val movieFile = File(tmpWaterMarkOutputPath)
            // Existence alone decides reuse. The reply is sent straight away and no transcoder is
            // created.
            if (movieFile.exists()) {
                result.success(
                    mapOf(
                        "isSuccess" to true,
                        "errorCode" to 0,
                        "error" to "",
                        "video_destion_url" to tmpWaterMarkOutputPath
                    )
                )
            } else {
                // 目标文件夹构建
                val dir = movieFile.parentFile
                // The path is built with "/tmp_watermark/", so parentFile is that cache subfolder.
                if (!dir.exists()) {
                    dir.mkdirs()
                }
                Log.d(logTag, "addWaterMark imagePath $videoPath tmpSavePath $tmpWaterMarkOutputPath")
                // The manager gets the application context before its watermarkBmp is read in the
                // parameter block below.
                val watermarkInstance = WatermarkManager.getInstance()
                watermarkInstance.context = appContext.applicationContext
                LogUtils.init()
                val videoInfo = VideoInfo()
                VideoInfoUtil.loadVideoInfo(appContext, videoPath, videoInfo)
                // 最终的宽高要 16 对齐
                var finalWidth = (videoInfo.width / 16) * 16
                // These 16-aligned sizes are what go into it.video. The later reassignment of
                // finalWidth happens after that assignment and only feeds the scale factor.
                var finalHeight = (videoInfo.height / 16) * 16
                val frameRate = videoInfo.frameRate
                Log.d(
                    logTag,
                    "addWaterMark videoInfo ${videoInfo.width}x${videoInfo.height}, $frameRate, finalSize ${finalWidth}x${finalHeight}"
                )
                val params = CodecParam().also {
                    it.inputPath = videoPath
                    it.outputPath = tmpWaterMarkOutputPath
                    it.encodeType = 3
                    it.startTime = 0
                    it.duration = videoInfo.duration

                    if (finalWidth != 0 && finalHeight != 0) {
                        it.video.let { param ->
                            param.height = finalHeight
                            param.width = finalWidth
                        }
                    }
                    // These are the unaligned source dimensions.
                    val imageSize = Point(videoInfo.width, videoInfo.height)
                    // 水印图片获取
                    val contentImage = watermarkInstance.watermarkBmp
                    // 屏幕分辨率，宽度小于 720 时取默认值
                    val screenWidth = DimenUtils.getScreenWidth(appContext)
                    val screenHeight = DimenUtils.getScreenHeight(appContext)
                    val baseWidth: Int
                    val baseHeight: Int
                    val cropRatio: Float = 375f / 667f
                    // Screens narrower than 720 use 720x1280. Otherwise the height-to-width ratio
                    // is capped at 667/375. For example, 1080x2400 gives 1080x1920, and 1080x1800
                    // keeps height 1800 with width 1011.
                    if (screenWidth < 720) {
                        baseWidth = 720
                        baseHeight = 1280
                    } else {
                        var heightWidthRatio = (1.0f * screenHeight / screenWidth)
                        if (heightWidthRatio > 667f / 375f) {
                            heightWidthRatio = 667f / 375f
                            baseWidth = screenWidth
                            baseHeight = (baseWidth * heightWidthRatio).toInt()
                        } else {
                            baseHeight = screenHeight
                            baseWidth = (baseHeight * cropRatio).toInt()
                        }
                    }

                    val finalBaseWidth: Int
                    val finalBaseHeight: Int
                    // 宽高任意一个小于 720 时使用 720x1280
                    if (imageSize.x.coerceAtMost(imageSize.y) < 720) {
                        finalBaseWidth = 720
                        finalBaseHeight = 1280
                    } else {
                        finalBaseWidth = baseWidth
                        finalBaseHeight = baseHeight
                    }
                    // baseWidth 需要8对齐
                    finalBaseWidth.let {
                        // The base width is floored to a multiple of 8. For example, 1011 becomes
                        // 1008.
                        finalWidth = (it / 8) * 8
                    }
                    finalBaseHeight.let {
                        finalHeight = (it / 8)
                    }

                    // Example: a 2160x3840 video with base width 1080 gives scale 2.0, so the
                    // bitmap size and the 12dp and 15dp paddings are doubled.
                    val scale =
                        imageSize.x.coerceAtMost(imageSize.y) * 1.0f / finalWidth
                    val waterWidth: Float = scale * contentImage.width
                    val waterHeight: Float = scale * contentImage.height
                    val paddingX: Float = scale * DimenUtils.dpToPx(appContext, 12f)
                    val paddingY: Float = scale * DimenUtils.dpToPx(appContext, 15f)
                    val watermarkRect = cropRatio.let { cropRatio ->
                        android.graphics.RectF().apply {
                            // icon 的范围
                            left = 1.0f * paddingX / imageSize.x
                            right = (paddingX + waterWidth) / imageSize.x
                            top = (imageSize.y - waterHeight - paddingY) / imageSize.y
                            bottom = 1.0f * (imageSize.y - paddingY) / imageSize.y
                        }
                    }
                    val mask = contentImage to watermarkRect
                    // The encoder gets the watermark bitmap and the caller's rect as the target
                    // area, without conversion.
                    it.video.maskBitmap = mask.first
                    it.video.targetArea = maskRect
                }
                // On this path the listener receives the Result, and this method sends no reply
                // itself.
                val transcoder = CodecFactory.createTranscoder(appContext, 1)
                // 监听转码的回调
                val transcoderListener =
                    WaterMarkExportListener(this, transcoder, transStartTime, result, videoInfo, videoPath, tmpWaterMarkOutputPath)

                transcoder.process(params, transcoderListener)
            }
        } else {
            // Any method name other than "trim" or "addWaterMark" ends here.
            result.notImplemented()
        }
    }
}
