/*
 * Flutter plugin that links the engine to the push SDK. On attach it keeps the application context
 * and publishes the engine's messenger in gMessenger, which the push receivers use to call Dart on
 * FLUTTER_CHANNEL_NAME. It also handles Dart calls on NATIVE_CHANNEL_NAME, and detaching clears
 * gMessenger and the handler. The init, destroy and badge calls reply "ok" whatever the outcome,
 * and failures are only logged.
 */
package com.galnetra.magic.app.push

import android.content.Context
import android.util.Log

import com.alibaba.sdk.android.push.CommonCallback
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory
import com.galnetra.magic.push.BadgeUtils

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class PushMethodChannelPlugin: FlutterPlugin, MethodChannel.MethodCallHandler {

    companion object {
        const val NATIVE_CHANNEL_NAME = "com.galnetra.magic/native_push"
        const val FLUTTER_CHANNEL_NAME = "com.galnetra.magic/flutter_push"

        /**
         * Volatile because the click receiver polls it from a worker thread while attach and
         * detach write it.
         */
        @Volatile
        var gMessenger: BinaryMessenger? = null
    }

    private var mChannel: MethodChannel? =  null

    private var context: Context? = null

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "init" -> {
                Log.i("PushPlugin", "call init")
                try {
                    // Binding finishes asynchronously and its outcome is only logged, while the
                    // reply below is sent straight away. A missing userId argument is passed as
                    // null.
                    PushServiceFactory.getCloudPushService().bindAccount(
                            call.argument("userId"),
                            object : CommonCallback {

                                override fun onSuccess(s: String?) {
                                    Log.i("PushPlugin", "bind account success: $s")
                                }

                                override fun onFailed(errorCode: String?, errorMessage: String?) {
                                    Log.i("PushPlugin", "bind account failed: $errorMessage")
                                }

                            })
                } catch (e: Exception) {
                    Log.w("PushPlugin", "init error: ${e.message}")
                }
                result.success("ok")
            }

            "destroy" -> {
                Log.i("PushPlugin", "call destroy")
                try {
                    // Follows the same pattern as init: the unbind outcome is only logged.
                    PushServiceFactory.getCloudPushService().unbindAccount(
                            object : CommonCallback {

                                override fun onSuccess(s: String?) {
                                    Log.i("PushPlugin", "unbind account success: $s")
                                }

                                override fun onFailed(errorCode: String?, errorMessage: String?) {
                                    Log.i("PushPlugin", "unbind account failed: $errorMessage")
                                }

                            })
                } catch (e: Exception) {
                    Log.w("PushPlugin", "destroy error: ${e.message}")
                }
                result.success("ok")
            }

            "getDeviceId" -> {
                val deviceId = PushServiceFactory.getCloudPushService().deviceId
                Log.d("pushPlugin", "deviceId success $deviceId")
                result.success(deviceId)
            }

            "setApplicationIconBadgeNumber" -> {
                try {
                    // A missing argument defaults to "0". A non-numeric string makes parseInt
                    // throw, which is caught, so setCount is not called and Dart still gets "ok".
                    var badgeNumber = (call.argument<String>("badgeNumber")?: "0")
                    Log.i("BadgeNumber", "setApplicationIconBadgeNumber:$badgeNumber")
                    Log.i("BadgeNumber", "setApplicationIconBadgeNumber result:"+BadgeUtils.setCount(Integer.parseInt(badgeNumber), context))
                } catch (e: Exception) {
                    e.printStackTrace()
                    Log.i("BadgeNumber", "setApplicationIconBadgeNumber:exception")
                }
                result.success("ok")
            }
            else -> {
            }
        }
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        context = flutterPluginBinding.applicationContext
        // Set before the channel, so receivers can reach Dart from here on. The lazily built
        // channels in the receivers keep the messenger they were created with.
        gMessenger = flutterPluginBinding.binaryMessenger
        mChannel = MethodChannel(flutterPluginBinding.binaryMessenger, NATIVE_CHANNEL_NAME)
        mChannel?.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // After this, the receivers' gMessenger checks fail. New arrivals are then not forwarded,
        // and clicks wait about 2.5 s before giving up.
        gMessenger = null
        mChannel?.setMethodCallHandler(null)
        mChannel = null
    }
}
