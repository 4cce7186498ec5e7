/*
 * Flutter plugin that ties FlutterRequestTransfer's channel to the engine's lifetime: it calls
 * init on attach and release on detach.
 */
package com.galnetra.magic.live.transfer

import io.flutter.embedding.engine.plugins.FlutterPlugin

class RmLivePlugin : FlutterPlugin {

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        FlutterRequestTransfer.init(flutterPluginBinding.binaryMessenger)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        FlutterRequestTransfer.release()
    }
}
