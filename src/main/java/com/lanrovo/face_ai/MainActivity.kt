package com.lanrovo.face_ai

import com.lanrovo.face_ai.flutter_plugin_entry.CopyToExternalHandler
import com.lanrovo.face_ai.flutter_plugin_entry.DeviceInfoHandler
import com.lanrovo.face_ai.flutter_plugin_entry.FlutterWaterMarkPlugin
import com.lanrovo.face_ai.flutter_plugin_entry.ShareHandler
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import uf.dio.proxy.ProxyPlugin

/** The app's start: sets each handler on its channel and adds the plug-ins to the engine. */
class MainActivity : FlutterActivity() {

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor
        MethodChannel(messenger, "face_ai/share").setMethodCallHandler(ShareHandler(this))
        MethodChannel(messenger, "face_ai/copy_to_external").setMethodCallHandler(CopyToExternalHandler(this))
        MethodChannel(messenger, "face_ai/device_info").setMethodCallHandler(DeviceInfoHandler(this))
        MethodChannel(messenger, "face_ai/water_mark").setMethodCallHandler(FlutterWaterMarkPlugin(this))
        flutterEngine.plugins.add(ProxyPlugin())
    }
}
