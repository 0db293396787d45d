/*
 * Registers a platform view factory under the view type "download-cache-view-type" when the plugin
 * is attached to a Flutter engine, giving VideoCacheViewFactory the standard message codec and the
 * engine's binary messenger; detaching does nothing.
 */
package com.lanrovo.face_ai.flutter_plugin_entry

import com.lanrovo.face_ai.video_cache.VideoCacheViewFactory

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.StandardMessageCodec

class DownloadCachePlugin : FlutterPlugin {
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        binding.platformViewRegistry.registerViewFactory(
                "download-cache-view-type", VideoCacheViewFactory(StandardMessageCodec.INSTANCE, binding.binaryMessenger)
        )
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {

    }
}
