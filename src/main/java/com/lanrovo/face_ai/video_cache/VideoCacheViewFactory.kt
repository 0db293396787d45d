/*
 * Provides platform views that play a network video: the factory builds one VideoCacheView per
 * view id with its own MethodChannel, and the view configures a NetworkVideoView from the creation
 * map before giving it the data source. Player callbacks go out as channel calls, Dart commands
 * come in through onMethodCall, and dispose detaches the handler before releasing the player.
 */
package com.lanrovo.face_ai.video_cache

import android.content.Context
import android.view.View

import com.cydelor.video.networkplayer.NetworkVideoView
import com.cydelor.video.networkplayer.PlayerEventListener
import com.danikula.videocache.CacheListener

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/**
 * Makes the `download-cache-view-type` views: a NetworkVideoView playing the creation params' `url`
 * through the caching proxy, with the optional `cache`, `autoPlay`, `looping`, `volume`,
 * `minBufferMs`/`maxBufferMs`.
 */
class VideoCacheViewFactory(codec: StandardMessageCodec, private val messenger: BinaryMessenger) :
    PlatformViewFactory(codec) {

    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        // Creation params are required, as args is cast to a Map; the id suffix, e.g.
        // download-cache-view-type_3 for view 3, pairs each Dart widget with one view.
        return VideoCacheView(context, MethodChannel(messenger, "download-cache-view-type_$viewId"), args as Map<*, *>)
    }
}

/**
 * One view and its channel: Dart may call `pause`, `restart` and `stop`; the view sends `onPrepared`
 * and `onCacheAvailable` (the percent cached) back.
 */
class VideoCacheView(context: Context, private val channel: MethodChannel, params: Map<*, *>) :
    PlatformView, MethodChannel.MethodCallHandler {

    private val videoView = NetworkVideoView(context)

    init {
        // Buffer limits apply only when minBufferMs is given; maxBufferMs then defaults to 5000,
        // so {minBufferMs: 1000} gives 1000 and 5000.
        val minBufferMs = params["minBufferMs"] as Int?
        if (minBufferMs != null) {
            videoView.setBufferMs(minBufferMs, params["maxBufferMs"] as Int? ?: 5000)
        }
        videoView.setAutoPlay(params["autoPlay"] as Boolean? ?: true)
        videoView.setLooping(params["looping"] as Boolean? ?: false)
        (params["volume"] as Number?)?.let { videoView.networkPlayer.setVolume(it.toFloat()) }
        videoView.setEventListener(object : PlayerEventListener {
            override fun onPrepared() {
                channel.invokeMethod("onPrepared", null)
            }
        })
        videoView.setCacheListener(CacheListener { _, _, percent -> channel.invokeMethod("onCacheAvailable", percent) })
        // Set once options and listeners are in place; url must be a String, and cache defaults to
        // true.
        videoView.setDataSource(params["url"] as String, params["cache"] as Boolean? ?: true)
        channel.setMethodCallHandler(this)
    }

    override fun getView(): View = videoView

    /**
     * Every reply is sent once: success after a known command, notImplemented otherwise.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "pause" -> videoView.pause()
            "restart" -> videoView.restart()
            "stop" -> videoView.stop()
            else -> return result.notImplemented()
        }
        result.success(null)
    }

    override fun dispose() {
        // Detaching first means no Dart call can reach the player after release.
        channel.setMethodCallHandler(null)
        videoView.release()
    }
}
