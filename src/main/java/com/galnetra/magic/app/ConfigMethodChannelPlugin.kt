/*
 * Bridges a Flutter method channel to the application's deferred startup. Attaching to an engine
 * keeps the application context and listens on the config channel. A "privacy_agreement" call
 * casts that context to MainApplication, runs its initConfig and replies with null. Detaching
 * removes the handler and clears both references.
 */
package com.galnetra.magic.app

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class ConfigMethodChannelPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private var mChannel: MethodChannel? = null

    private var mContext: Context? = null
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "privacy_agreement" -> {
                // The cast yields null only when mContext is null, and then initConfig is skipped
                // but the call still succeeds; any other context type throws ClassCastException.
                val application = mContext as MainApplication?
                application?.initConfig()
                result.success(null)
            }
            else -> {

            }
        }
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        mContext = binding.applicationContext
        mChannel = MethodChannel(
            binding.binaryMessenger,
            ENV_CHANNEL_NAME
        ).apply {
            setMethodCallHandler(this@ConfigMethodChannelPlugin)
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        mChannel?.setMethodCallHandler(null)
        mContext = null
        mChannel = null
    }

    companion object {
        const val ENV_CHANNEL_NAME = "com.galnetra.rongmei/configChannel"
    }
}
