/*
 * A Flutter plugin that answers "getPlatformProxy" on the "uf_dio_proxy" channel. It sends back
 * "host:port" built from the JVM properties http.proxyHost and http.proxyPort. It sends back null
 * when either property is empty or the port is not all digits, and reports any other method as not
 * implemented. The channel is created when the plugin attaches to the engine, and its handler is
 * cleared on detach.
 */
package uf.dio.proxy

import android.text.TextUtils
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class ProxyPlugin : FlutterPlugin, MethodCallHandler {
    private lateinit var channel: MethodChannel

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "uf_dio_proxy")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        if (call.method == "getPlatformProxy") {
            val host = System.getProperty("http.proxyHost")
            val port = System.getProperty("http.proxyPort")
            if (!TextUtils.isEmpty(host) && !TextUtils.isEmpty(port) && TextUtils.isDigitsOnly(port) && port!!.toInt() > -1) {
                // Port "8888" is parsed and formatted back as an integer, so the result reads
                // host:8888.
                val proxy = String.format("%1\$s:%2\$d", host, port.toInt())
                result.success(proxy)
            } else {
                result.success(null)
            }
        } else {
            result.notImplemented()
        }
    }

}
