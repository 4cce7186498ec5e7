/*
 * Bridges a Flutter method channel to the Umeng analytics SDK on Android. Both registration paths,
 * the static registerWith and onAttachedToEngine, open a channel on CHANNEL_NAME, create a plugin
 * instance holding the application context and install it as the handler. onMethodCall dispatches
 * on the method name: "init" configures the SDK with the app key from Dart, and the other names
 * forward sign-in, sign-off, events and page start/stop calls to MobclickAgent. Each branch
 * answers with "ok", an error code from the companion, or notImplemented for an unknown name.
 */
package com.galnetra.analytics.flutter

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.collection.ArrayMap
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

class AnalyticsFlutterPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {

    companion object {
        const val CHANNEL_NAME = "mix.galnetra.com/analytics"
        /**
         * Error code sent when a handler throws; the exception message becomes the error message.
         */
        const val ERROR_EXCEPTION = "-2"
        /**
         * Error code sent when a required argument is null or empty.
         */
        const val ERROR_ARGUMENT_FAILING = "-1"

        /**
         * Registration entry point for the older plugin embedding; the handler gets the
         * application context rather than the registrar's own context.
         */
        @JvmStatic
        fun registerWith(registrar: PluginRegistry.Registrar) {
            val channel = MethodChannel(registrar.messenger(), CHANNEL_NAME)
            AnalyticsFlutterPlugin().apply {
                context = registrar.context().applicationContext
            }
                    .also { channel.setMethodCallHandler(it) }
        }
    }

    /**
     * Set in apply before the instance becomes a channel handler, so every instance that receives
     * calls already has it.
     */
    lateinit var context: Context

    /**
     * Builds a fresh plugin instance as the handler, giving it the binding's application context.
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        val channel = MethodChannel(flutterPluginBinding.binaryMessenger, CHANNEL_NAME)
        AnalyticsFlutterPlugin().apply {
            context = flutterPluginBinding.applicationContext
        }
                .also { channel.setMethodCallHandler(it) }
    }

    /**
     * Every branch ends in exactly one result call; argument failures return early with
     * ERROR_ARGUMENT_FAILING, and thrown exceptions are caught and reported as ERROR_EXCEPTION.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when(call.method) {
            "init" -> {
                try {
                    // The cast to Application throws ClassCastException if the context is not one,
                    // which the catch turns into an ERROR_EXCEPTION reply.
                    UMConfigure.init(context as Application, call.argument<String>("umAppKey"), "beta",
                        UMConfigure.DEVICE_TYPE_PHONE, null)//友盟初始化

                    // Pages are then collected automatically by the SDK, alongside the explicit
                    // recordPageStart and recordPageStop calls.
                    MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO)//设置页面统计模式（自动采集）
                    UMConfigure.setLogEnabled(false)
                    UMConfigure.setProcessEvent(true)

                    result.success("ok")
                } catch (e: Exception) {
                    e.printStackTrace()
                    result.error(ERROR_EXCEPTION, e.message, null)
                }

            }
            "getUUID" -> {
                // This branch has no try block, so an exception here propagates out of
                // onMethodCall instead of becoming an error reply.
                result.success(UMConfigure.getUMIDString(context))
            }
            "recordProfileSignedIn" -> {
                try {
                    val uid: String? = call.argument("uid")
                    // Rejects both a missing and an empty uid before anything is sent to the SDK.
                    if (uid.isNullOrEmpty()) {
                        result.error(ERROR_ARGUMENT_FAILING, "uid must not empty", null)
                        return
                    } else {
                        MobclickAgent.onProfileSignIn(uid)
                        result.success("ok")
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    result.error(ERROR_EXCEPTION, e.message, null)
                }
            }
            "recordProfileSignedOff" -> {
                try {
                    val uid: String? = call.argument("uid")
                    // The same uid check as sign-in is required here, even though onProfileSignOff
                    // takes no argument.
                    if (uid.isNullOrEmpty()) {
                        result.error(ERROR_ARGUMENT_FAILING, "uid must not empty", null)
                        return
                    } else {
                        MobclickAgent.onProfileSignOff()
                        result.success("ok")
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    result.error(ERROR_EXCEPTION, e.message, null)
                }

            }
            "recordEvent" -> {
                try {
                    val key: String? = call.argument("key")
                    if (key.isNullOrEmpty()) {
                        result.error(ERROR_ARGUMENT_FAILING, "key must not empty", null)
                        return
                    } else {
                        // umParam keeps every property and is only used to build the event id;
                        // param is what is sent, after category and action are removed.
                        val umParam = ArrayMap<String, String>()
                        val param = ArrayMap<String, Any>()
                        var value: Int? = null
                        var duration: Long? = null
                        var isImmediateReport: Boolean? = null

                        // hasArgument is true for a key present with a null value, and then the !!
                        // throws, which ends up as an ERROR_EXCEPTION reply.
                        if (call.hasArgument("properties")) {
                            call.argument<Map<String,String>>("properties")!!
                                    .apply {
                                        for ((pkey, pvalue) in entries) {
                                            umParam[pkey] =  pvalue
                                            param[pkey] = pvalue
                                        }
                                    }
                        }
                        if (call.hasArgument("value")) {
                            // A fractional value is truncated by toInt, so 2.7 becomes 2.
                            value = call.argument<Number>("value")!!.toInt()
                        }
                        if (call.hasArgument("duration")) {
                            duration = call.argument<Number>("duration")!!.toLong()
                        }
                        if (call.hasArgument("isImmediateReport")) {
                            isImmediateReport = call.argument<Boolean>("isImmediateReport")!!
                        }
                        // For properties {category: "video", action: "play", id: "7"}, the event
                        // id is "video_play" and the attributes are just {id: "7"}.
                        param.remove("category")
                        param.remove("action")
                        Log.i("UMLogAnalytics---+  ","recordEvent     category:   ${umParam["category"]+"_"+umParam["action"]}   data:   $param")

                        // If category or action is absent, Kotlin string concatenation inserts
                        // "null", so an event with only action "play" is sent as "null_play".
                        MobclickAgent.onEventObject(context, umParam["category"]+"_"+umParam["action"], param)
                        result.success("ok")
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    result.error(ERROR_EXCEPTION, e.message, null)
                }

            }
            "recordPageStart" -> {
                try {
                    val pageName: String? = call.argument("pageName")
                    // The null check happens here, so the !! on the next argument read cannot fail
                    // for the same key.
                    if (pageName.isNullOrEmpty()) {
                        result.error(ERROR_ARGUMENT_FAILING, "pageName must not empty", null)
                        return
                    } else {
                        val pageN: String = call.argument<String>("pageName")!!
                        val preN: String? = call.argument(
                            "prePageName")
                        val uid: String? = call.argument("uid")
                        MobclickAgent.onPageStart(pageN)
                        Log.i("UMLogAnalytics---  ","recordPageStart:   ${pageN+"   prePageName:   "+preN}")

                        result.success("ok")
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    result.error(ERROR_EXCEPTION, e.message, null)
                }

            }
            "recordPageStop" -> {
                try {
                    val pageName: String? = call.argument("pageName")
                    if (pageName.isNullOrEmpty()) {
                        result.error(ERROR_ARGUMENT_FAILING, "pageName must not empty", null)
                        return
                    }
                    // Any numeric type from Dart is accepted and converted with toLong; a missing
                    // duration fails before onPageEnd is called.
                    val durationL: Number? = call.argument("duration")
                    if (durationL == null) {
                        result.error(ERROR_ARGUMENT_FAILING, "duration must not null", null)
                        return
                    } else {
                        val duration: Long = durationL.toLong()
                        val uid: String? = call.argument("uid")

                        MobclickAgent.onPageEnd(pageName)
                        Log.i("UMLogAnalytics---  ","recordPageStop:   ${pageName+"   duration:   "+duration}")
                        result.success("ok")

                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    result.error(ERROR_EXCEPTION, e.message, null)
                }
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Nothing is torn down here; the channel handler stays installed.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    }
}
