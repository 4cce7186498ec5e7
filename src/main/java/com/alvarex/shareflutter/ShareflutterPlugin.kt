/*
 * Bridges a Flutter method channel to the Umeng social SDK. Dart calls arrive in onMethodCall,
 * which checks whether an app is installed, configures platform keys, shares a web link with a
 * thumbnail, or copies a URL to the clipboard. The application context comes from engine
 * attachment and the activity from activity attachment (or registerWith), and activity is
 * lateinit, so isInstall and share calls throw if no activity was attached yet. Share outcomes are
 * answered later by umengShareListener, and onActivityResult forwards activity results to the SDK
 * so it can finish a share.
 */
package com.alvarex.shareflutter

import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

import androidx.annotation.NonNull

import com.umeng.commonsdk.UMConfigure
import com.umeng.socialize.PlatformConfig
import com.umeng.socialize.ShareAction
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener
import io.flutter.plugin.common.PluginRegistry.Registrar

/** ShareflutterPlugin */
class ShareflutterPlugin: FlutterPlugin, ActivityResultListener, MethodCallHandler, ActivityAware {
  /**
   * Null before attachment and after onDetachedFromEngine; this plugin is its handler while set.
   */
  var channel : MethodChannel? = null
  /**
   * Reading it before onAttachedToActivity or registerWith throws
   * UninitializedPropertyAccessException; detaching from the activity does not clear it.
   */
  lateinit var activity:Activity
  /**
   * Application context; shareInit casts it to Application, which holds only because both attach
   * paths pass applicationContext.
   */
  var mContext:Context? = null
  /**
   * Set by shareInit so that onDetachedFromEngine releases UMShareAPI only after the SDK was
   * configured.
   */
  var umShareInit = false;
  /**
   * Request code matched in onRequestPermissionsResult.
   */
  private val REQUEST_CODE = 1000;

  override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    onAttachedToEngine(flutterPluginBinding.applicationContext,flutterPluginBinding.binaryMessenger)
  }

  private fun onAttachedToEngine(context: Context?,binaryMessenger: BinaryMessenger?) {
    mContext = context
    // A null messenger makes the !! throw; the channel name must equal the one used on the Dart
    // side.
    channel = MethodChannel(binaryMessenger!!, "mix.galnetra.com/share")
    channel!!.setMethodCallHandler(this)

  }



  override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: Result) {
    when (call.method) {
      "isInstall" -> {
        val platform: String? = call.argument("platform")
        var isInstall = false
        // A missing or unrecognised platform matches no branch, so the reply is false rather than
        // an error.
        when (platform) {
          "SharePlatformWeChat" -> {
            isInstall = UMShareAPI.get(mContext).isInstall(activity, SHARE_MEDIA.WEIXIN)
          }
          "SharePlatformDingDing" -> {
            isInstall = UMShareAPI.get(mContext).isInstall(activity, SHARE_MEDIA.DINGTALK)
          }
          "SharePlatformQQ" -> {
            isInstall = UMShareAPI.get(mContext).isInstall(activity, SHARE_MEDIA.QQ)
          }
        }
        if (isInstall) {
          result.success(true)
        } else {
          result.success(false)
        }
      }
      "shareInit" -> {
        umShareInit = true;
        // Absent arguments arrive as null and are passed to the SDK unchanged.
        val umengAppkey: String? = call.argument("umengAppkey")
        val wxAppKey: String? = call.argument("wxAppKey")
        val wxAppSecret: String? = call.argument("wxAppSecret")
        val dingAppKey: String? = call.argument("dingAppKey")
        val qqAppKey: String? = call.argument("qqAppKey")
        val qqAppSecret: String? = call.argument("qqAppSecret")
        // umeng配置
        UMConfigure.init(mContext as Application, umengAppkey, "mix.galnetra.com/share", UMConfigure.DEVICE_TYPE_PHONE, null);
        //微信 appid appsecret
        PlatformConfig.setWeixin(wxAppKey, wxAppSecret);
        PlatformConfig.setDing(dingAppKey);
        PlatformConfig.setQQZone(qqAppKey, qqAppSecret);
        // Provider authority the SDK uses when sharing files to QQ.
        PlatformConfig.setQQFileProvider("com.alvarex.shareflutter.fileprovider")
        //关闭日志
        UMConfigure.setLogEnabled(false);
        UMConfigure.setProcessEvent(true);
        // Answers at once, unlike the share branches, which answer from the listener.
        result.success("shareInitSuccess")
      }
      "shareToPlatform" -> {
        val platform: String? = call.argument("platform")
        val title: String? = call.argument("title")
        val content: String? = call.argument("content")
        val url: String? = call.argument("url")
        val byteArray: ByteArray? = call.argument("image")
        // Re-reads the same platform argument; an unrecognised value matches no branch, so nothing
        // is sent back for this call.
        when(call.argument<String>("platform")){
          "SharePlatformWeChat" ->{
            // The three share branches are identical; result is handed on and answered only when
            // the SDK calls back.
            shareAction(activity, platform, result, call, url, title, content, byteArray)
          }
          "SharePlatformDingDing" ->{
            shareAction(activity, platform, result, call, url, title, content, byteArray)
          }
          "SharePlatformQQ" ->{
            shareAction(activity, platform, result, call, url, title, content, byteArray)
          }
          "SharePlatformCopyUrl" -> {
            copyContent(call.argument("url"))
            // The clipboard write is synchronous, so success is sent straight away.
            result.success("success")
          }
        }
      }
      else -> {
        result.notImplemented()
      }
    }
  }

  companion object {
    @JvmStatic
    fun registerWith(registrar: Registrar) {
      // Sets activity before attaching, so it is usable as soon as registration returns.
      val plugin = ShareflutterPlugin();
      plugin.activity = registrar.activity()!!
      plugin.onAttachedToEngine(registrar.context().applicationContext,registrar.messenger())
    }
  }

  fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>?, grantResults: IntArray?) {
    //是否获取了权限
    if (requestCode == REQUEST_CODE) {
      // Only the first grant result is consulted; both outcome branches do nothing.
      if (grantResults?.size!! > 0 && grantResults!![0] == PackageManager.PERMISSION_GRANTED) {
        //允许
      } else {
        //拒绝
      }
    }
  }
  /**
   * 复制功能
   * @param url
   */
  private fun copyContent(url: String?) {
    // If mContext is null, as it is after onDetachedFromEngine, the cast to a non-null type
    // throws.
    val cm: ClipboardManager = mContext?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // The clip label is empty; the URL is the clip text.
    val mClipData: ClipData = ClipData.newPlainText("", url)
    // 将ClipData内容放到系统剪贴板里。
    cm.setPrimaryClip(mClipData)
  }
  /**
   * 分享
   * @param activity {@link Activity}
   * @param platform
   * @param result
   * @param call
   * @param url
   * @param title
   * @param content
   * @param byteArray
   */
  private fun shareAction(activity: Activity?, platform: String?, result: Result, call: MethodCall, url: String?, title: String?, content: String?, byteArray: ByteArray?) {
    //分享平台
    var sharePlatform: SHARE_MEDIA? = null
    // sharePlatform stays null for any other name; the callers only pass the three names listed
    // here.
    when (platform) {
      "SharePlatformWeChat" -> {
        sharePlatform = SHARE_MEDIA.WEIXIN
      }
      "SharePlatformDingDing" -> {
        sharePlatform = SHARE_MEDIA.DINGTALK
      }
      "SharePlatformQQ" -> {
        sharePlatform = SHARE_MEDIA.QQ
      }
    }
    var umWeb = UMWeb(url)
    var image: UMImage? = null
    // Uses the supplied image bytes as the thumbnail, else the bundled ic_magic drawable.
    if(byteArray != null){
      image = UMImage(mContext, byteArray);
    }else{
      image = UMImage(mContext, R.drawable.ic_magic);
    }
    umWeb.setTitle(title) //标题
    umWeb.setDescription(content) //描述
    umWeb.setThumb(image)
    // A listener is attached only when activity and sharePlatform are both non-null; otherwise no
    // callback is set and result is never answered.
    ShareAction(activity).withMedia(umWeb)
            .setPlatform(sharePlatform)
            .setCallback(if( activity != null && sharePlatform != null) umengShareListener( activity, sharePlatform, result) else null)
            .share()
  }

  override fun onDetachedFromEngine(@NonNull binding: FlutterPlugin.FlutterPluginBinding) {
    if(umShareInit){
      // Releases the SDK only if shareInit ran during this attachment.
      UMShareAPI.get(mContext).release()
    }
    // From here on, copyContent and UMShareAPI.get(mContext) receive a null context.
    mContext = null
    channel?.setMethodCallHandler(null)
    channel = null
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
    //友盟分享回调
    UMShareAPI.get(activity).onActivityResult(requestCode, resultCode, data);
    return true;
  }

  /**
   * The last activity and its result listener stay in place after detaching.
   */
  override fun onDetachedFromActivity() {
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    // A new binding follows a configuration change, so the activity and result listener are
    // registered on it again.
    activity = binding.activity
    binding.addActivityResultListener(this)
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    // Registers for activity results, which the SDK needs to report a finished share.
    activity = binding.activity
    binding.addActivityResultListener(this)
  }

  override fun onDetachedFromActivityForConfigChanges() {
  }


}
