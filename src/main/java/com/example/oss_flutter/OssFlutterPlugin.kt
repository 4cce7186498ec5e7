/*
 * Exposes the upload handler to Dart through a single method channel and translates each call's
 * arguments into handler calls. A handler is obtained from ClientHandlerInterface.getInstance by
 * the storeType captured at the most recent init, and that value then applies to every later call.
 * init runs the handler's setup on a worker thread and posts its result back through mHandler. The
 * other calls reply immediately, and the actual outcomes reach Dart through the per-id event
 * channels.
 */
package com.example.oss_flutter

import android.content.Context
import android.os.Handler
import android.text.TextUtils
import androidx.annotation.NonNull
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class OssFlutterPlugin : FlutterPlugin, MethodCallHandler {
  private var mChannel: MethodChannel? = null
  /**
   * Handler() binds to the looper of the thread that constructs the plugin, so the init result is
   * posted back to that thread.
   */
  var mHandler = Handler()
  private var messenger: BinaryMessenger? = null
  /**
   * This is a plugin-wide value, not a per-id one. The last init decides which handler serves
   * every id.
   */
  private var storeType: String? = null


  /**
   * Upload, pause, resume and cancel calls answer success at once; the real outcome arrives later
   * on the per-id event channel.
   */
  override fun onMethodCall(call: MethodCall, result: Result) {
    if (call.method == "init") {
      init(call, result)
    } else if (call.method == "uploadVideo") {
      // If upload throws, for example on a missing ossFileName, the exception leaves before
      // result.success is reached.
      upload(call, result, false)
      result.success(null)
    } else if (call.method == "resumeableUpload") {
      upload(call, result, true)
      result.success(null)
    } else if (call.method == "cancelWithFileId") {
      cancelWithFileId(call, result)
      result.success(null)
    } else if (call.method == "cancelAll") {
      cancelAll(call, result)
      result.success(null)
    } else if (call.method == "pause") {
      pause(call, result)
      result.success(null)
    } else if (call.method == "resume") {
      resume(call, result)
      result.success(null)
    } else {
      result.notImplemented()
    }
  }

  private fun cancelWithFileId(call: MethodCall, result: Result) {
    // The "id" argument is the init id, despite the local name.
    val fileId: String? = call.argument<String>("id")
    val clientHandlerInterface = ClientHandlerInterface.getInstance(context!!, storeType)
    clientHandlerInterface?.cancelWithFileId(fileId!!)
  }

  private fun cancelAll(call: MethodCall, result: Result) {
    val clientHandlerInterface = ClientHandlerInterface.getInstance(context!!, storeType)
    clientHandlerInterface?.cancelAll()
  }

  override fun onAttachedToEngine(@NonNull binding: FlutterPluginBinding) {
    // The companion context is shared with OssClientHandler.init, which builds its client from it.
    context = binding.applicationContext
    messenger = binding.binaryMessenger
    mChannel = MethodChannel(messenger, "mix.galnetra.com/Oss")
    mChannel!!.setMethodCallHandler(this)
  }

  override fun onDetachedFromEngine(@NonNull binding: FlutterPluginBinding) {
    // After detach, any call that reaches context!! throws NullPointerException.
    context = null
    messenger = null
    mChannel?.setMethodCallHandler(null)
    mChannel = null
  }

  private fun init(call: MethodCall, result: Result) {
    val ossModel = OssModel()
    ossModel.id = call.argument<String>("id")
    ossModel.accessKeyId = call.argument<String>("accessKeyId")
    ossModel.accessKeySecret = call.argument<String>("accessKeySecret")
    ossModel.bucketName = call.argument<String>("bucketName")
    ossModel.endPoint = call.argument<String>("endPoint")
    ossModel.uploadPath = call.argument<String>("uploadPath")
    // A missing pathStyle or stsToken argument defaults to false.
    ossModel.pathStyle = call.argument<Boolean>("pathStyle") ?: false
    ossModel.stsToken = call.argument<Boolean>("stsToken") ?: false
    ossModel.expiration = call.argument<String>("expiration")
    ossModel.securityToken = call.argument<String>("securityToken")
    ossModel.protocol = call.argument<String>("protocol")
    ossModel.storageClass = call.argument<String>("storageClass")
    storeType = call.argument<String>("storeType")
    // The handler's init runs off the calling thread. result.success is posted back via mHandler
    // rather than called from the worker thread.
    val thread = Thread {
      var initialized: Boolean? = null
      val clientHandlerInterface = ClientHandlerInterface.getInstance(context!!, storeType)
      if (clientHandlerInterface != null) {
        initialized = clientHandlerInterface.init(ossModel, messenger!!)
      }
      // initialized stays null when no handler matches the storeType, so Dart receives null rather
      // than false.
      mHandler.post { result.success(initialized) }
    }
    thread.start()
  }

  fun upload(call: MethodCall, result: Result, isResumeUpload: Boolean = false) {
    val id: String? = call.argument<String>("id")
    val filePath: String? = call.argument<String>("filePath")
    val fileId: String? = call.argument<String>("fileId")
    val ossFileName: String? = call.argument<String>("ossFileName")
    // Missing id or filePath returns silently. ossFileName and fileId are forced non-null and
    // throw NullPointerException if absent.
    if (TextUtils.isEmpty(id) || TextUtils.isEmpty(filePath)) return
    if (isResumeUpload) {
      val clientHandlerInterface = ClientHandlerInterface.getInstance(context!!, storeType)
      if (clientHandlerInterface != null) {
        clientHandlerInterface.resumeUpload(id!!, ossFileName!!, filePath!!, fileId!!)
      }
    } else {
      val clientHandlerInterface = ClientHandlerInterface.getInstance(context!!, storeType)
      if (clientHandlerInterface != null) {
        clientHandlerInterface.upload(id!!, ossFileName!!, filePath!!, fileId!!)
      }
    }
  }

  private fun pause(call: MethodCall, result: Result) {
    val id: String? = call.argument<String>("id")
    val ossFileName: String? = call.argument<String>("ossFileName")
    // ossFileName must still be present even though it is not checked here. A null one throws.
    if (TextUtils.isEmpty(id)) return
    ClientHandlerInterface.getInstance(context!!, storeType)?.pause(id!!, ossFileName!!)
  }

  private fun resume(call: MethodCall, result: Result) {
    val id: String? = call.argument<String>("id")
    val filePath: String? = call.argument<String>("filePath")
    val fileId: String? = call.argument<String>("fileId")
    val ossFileName: String? = call.argument<String>("ossFileName")
    if (TextUtils.isEmpty(id)) return
    // filePath and fileId are passed on nullable. OssClientHandler.resume forces them non-null.
    ClientHandlerInterface.getInstance(context!!, storeType)?.resume(id!!, ossFileName!!, filePath, fileId)
  }

  companion object {
    /**
     * Set on attach and cleared on detach. It is null whenever the plugin is not attached to an
     * engine.
     */
    var context: Context? = null
  }
}
