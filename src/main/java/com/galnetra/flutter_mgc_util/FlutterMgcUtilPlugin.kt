/*
 * Bridges a Flutter app to Android services over one method channel and one event channel:
 * keyboard control, log forwarding, media metadata, saving files into the shared media store,
 * calendar reminders, opening native pages, APK installation and a music list. onAttachedToEngine
 * stores the application context in the companion and registers onMethodCall, which picks a
 * handler by method name; each handler reads named arguments and replies through Result.
 * Activity-dependent calls read the activity through activityBinding, which is set in
 * onAttachedToActivity and cleared on detach, so they reach a window only while an activity is
 * attached. The music list is the only data that arrives asynchronously: it is pushed through the
 * event sink registered when the Dart side listens.
 */
package com.galnetra.flutter_mgc_util

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaPlayer
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import android.view.inputmethod.InputMethodManager
import androidx.annotation.NonNull
import com.google.gson.Gson
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.EventChannel.StreamHandler
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

/**
 * Acts as engine plugin, activity listener and method handler at once, so one instance holds both
 * the engine-scoped channel state and the activity-scoped binding.
 */
class FlutterMgcUtilPlugin :
  FlutterPlugin,
  ActivityAware,
  MethodCallHandler {

  companion object {
    /**
     * Lives in the companion, so every plugin instance shares it. Each onAttachedToEngine
     * overwrites it with the application context and onDetachedFromEngine sets it to null for all
     * instances, after which handlers that dereference it fail or do nothing.
     */
    var mContext: Context? = null
  }

  private var mChannel: MethodChannel? = null
  /**
   * Non-null only between onAttachedToActivity and onDetachedFromActivity; the keyboard and
   * install handlers read the current activity through it and get null outside that span.
   */
  private var activityBinding: ActivityPluginBinding? = null

  /**
   * Assigned when the Dart side starts listening on the event channel. handlerGetMusicList sends
   * through it with a safe call, so a list posted before anyone listens is silently dropped.
   */
  private var eventSink: EventChannel.EventSink? = null

  /**
   * Created in onAttachedToActivity, so it exists only after an activity attaches; the
   * activity-result listener later asks it for getApkFile and getAppId.
   */
  private lateinit var installApk: InstallApk;
  val TAG = "MAGIC_APP"

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
    onAttachedToEngine(flutterPluginBinding.applicationContext, flutterPluginBinding.binaryMessenger)
  }

  /**
   * mContext is assigned before the handlers are registered, so it is already set when the first
   * call arrives. The event channel's handler does nothing except capture the sink.
   */
  private fun onAttachedToEngine(context: Context, binaryMessenger: BinaryMessenger) {
    mContext = context
    mChannel =
      MethodChannel(binaryMessenger, "com.galnetra.magic/flutter_mgc_util")
    mChannel!!.setMethodCallHandler(this)
    val eventChannel = EventChannel(
      binaryMessenger,
      "com.galnetra.magic/flutter_mgc_util/eventChannel"
    )
    eventChannel.setStreamHandler(
      object : StreamHandler {
        override fun onListen(o: Any?, eventSink: EventSink?) {
          this@FlutterMgcUtilPlugin.eventSink = eventSink
        }

        override fun onCancel(o: Any?) {}
      }
    )
  }

  override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: Result) {
    when (call.method) {
      "flutterLog" -> {
        // The argument key is "levle". Both level and msg must be present or nothing is logged,
        // yet the call still answers true.
        val level = call.argument<String>("levle")
        val msg = call.argument<String>("msg")
        if (msg != null && level != null) {
          writeLog(level, msg)
        }
        result.success(true)
      }
      "showKeyboard" -> {
        val imm = mContext?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Takes the decor view of the current activity window without creating one; with no
        // attached activity the view passed on is null.
        val currentFocus = this.activityBinding?.activity?.window?.peekDecorView()
        imm.showSoftInput(currentFocus, 0)
        result.success(null)
      }
      "notifyHostChanged",
      "notifyCookieChanged" -> result.success(null)
      "hideKeyboard" -> {
        val imm = mContext?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val view = this.activityBinding?.activity?.window?.peekDecorView()
        // The hide runs only when a decor view exists, because it needs that view's window token;
        // otherwise the call still answers null.
        view?.apply {
          imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
        result.success(null)
      }
      "saveToPhotoAlbumWithPath" -> saveToPhotoAlbumWithPath(call, result)
      "getMediaInfo" -> {
        // 解析 MethodCall，判断是视频还是照片
        val filePath: String? = call.argument<String>("mediaPath")
        val isVideo: Boolean? = call.argument<Boolean>("isVideo")

        // A null isVideo counts as video; only an explicit false takes the photo branch.
        if (isVideo != false) {
          val mediaExtractor = MediaExtractor()
          var videoWidth = 0
          var videoHeight = 0
          var videoRotation = 0
          var videoDuration = 0.0
          try {
            mediaExtractor.setDataSource(filePath!!)
            var mediaIndex = 0
            // Walks every track, and each video track overwrites the values, so with several the
            // last one wins; a file with no video track reports zeros.
            while (mediaIndex < mediaExtractor.trackCount) {
              val format = mediaExtractor.getTrackFormat(mediaIndex)
              val mime = format.getString(MediaFormat.KEY_MIME)
              if (mime != null && mime.startsWith("video/")) {
                // KEY_DURATION is in microseconds, so dividing by 1000.0 gives milliseconds:
                // 5,250,000 becomes 5250.0 and is sent as 5250 after toInt.
                videoDuration = (format.getLong(MediaFormat.KEY_DURATION) / 1000.0)
                videoWidth = format.getInteger(MediaFormat.KEY_WIDTH)
                videoHeight = format.getInteger(MediaFormat.KEY_HEIGHT)
                if (format.containsKey(MediaFormat.KEY_ROTATION)) {
                  videoRotation = format.getInteger(MediaFormat.KEY_ROTATION)
                }
              }
              mediaIndex++
            }
          } finally {
            // The extractor is released in finally even when setDataSource throws; that exception
            // still propagates out of onMethodCall.
            mediaExtractor.release()
          }
          val videoInfo: MutableMap<String, Any> = HashMap()
          videoInfo["height"] = videoHeight
          videoInfo["width"] = videoWidth
          videoInfo["rotation"] = videoRotation
          videoInfo["duration"] = videoDuration.toInt()
          // fps 固定为 0
          videoInfo["fps"] = 0
          result.success(videoInfo)
        } else {
          val exif = ExifInterface(filePath!!)
          val orientation = exif.getAttributeInt(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_NORMAL
          )
          var rotation = 0
          // Only the three pure rotation EXIF values map to degrees; mirrored or transposed
          // orientations and a missing tag all report 0.
          rotation = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
          }

          // 获取图片宽高
          val options = BitmapFactory.Options()
          // Bounds-only decoding fills outWidth and outHeight without allocating pixel memory for
          // the image.
          options.inJustDecodeBounds = true
          BitmapFactory.decodeFile(filePath, options)
          val photoInfo: MutableMap<String, Any> = HashMap()
          photoInfo["height"] = options.outHeight
          photoInfo["width"] = options.outWidth
          photoInfo["rotation"] = rotation
          result.success(photoInfo)
        }
      }
      "subscribeLive" -> {
        Log.i(TAG, "subscribeLive")
        handlerSubscribeLive(call, result)
      }
      "pushToNativePage" -> {
        // When pageUrl is missing or empty the call answers null; when it is not registered it
        // still answers "success".
        if (call.hasArgument("pageUrl")) {
          val url = call.argument<String>("pageUrl")
          if (!TextUtils.isEmpty(url)) {
            // The builder receives the application context and the "args" argument, which must be
            // present whenever the url is registered.
            val builder = NativePage.nativePageMap[url]
            builder?.invoke(mContext!!, call.argument("args")!!)
            result.success("success")
            return
          }
        }
        result.success(null)
      }
      "installApk" -> {
        val apkPath: String? = call.argument("filePath")
        val applicationId: String? = call.argument("appId");
        Log.d("android plugin", "installApk $apkPath $applicationId");
        // Any Throwable from the install becomes an error reply named after the exception's class.
        // This includes reading installApk before any activity has attached.
        try {
          installApk.installApk(this.activityBinding?.activity, apkPath, applicationId)
          result.success("Success")
        } catch (e: Throwable) {
          result.error(e::class.java.simpleName, e.message, null)
        }
      }
      "getMusicList" -> {
        Log.i(TAG, "getMusicList")
        handlerGetMusicList(call, result)
      }
      "deleteSubscribeLive" -> {
        Log.i(TAG, "subscribeLive")
        handlerDeleteSubscribeLive(call, result)
      }
      else -> result.notImplemented()
    }
  }

  private fun  handlerDeleteSubscribeLive(call: MethodCall, result: Result){
    val eventId = call.argument<String>("eventId")
    if (eventId != null){
      // The id arrives as a decimal string and is parsed to Long. The reply is true whenever an id
      // was given; it does not check whether a calendar event was removed.
      val eventIdLong = eventId.toLong()
      CalendarReminderUtils.deleteCalendarEvent(mContext,eventIdLong)
      result.success(true)
    }else{
      result.success(false)
    }
  }

  fun handlerSubscribeLive(call: MethodCall, result: Result){
    val liveStartTime = call.argument<Long>("liveStartTime")
    val liveEndTime = call.argument<Long>("liveEndTime")
    val liveTitle = call.argument<String>("liveTitle")
    val liveDescription = call.argument<String>("liveDescription")
    val previousMinutes = call.argument<Int>("previousMinutes")
    // A missing or non-positive start time answers false without touching the calendar. Otherwise
    // the id from addCalendarEvent is returned as a string, the same form
    // handlerDeleteSubscribeLive parses back with toLong.
    if(liveStartTime == null|| liveStartTime<=0 )
    {
      result.success(false)
      return
    }
    val eventId = CalendarReminderUtils.addCalendarEvent(mContext,liveTitle,liveDescription,liveStartTime,liveEndTime!!,previousMinutes!!)
    result.success(eventId.toString())
  }

  private fun writeLog(level: String, msg: String) {
    // Unknown levels fall through silently, so a misspelled level drops the message.
    when (level) {
      "verbose" -> Logger.v(TAG, msg)
      "debug" -> Logger.d(TAG, msg)
      "info" -> Logger.i(TAG, msg)
      "warn" -> Logger.w(TAG, msg)
      "error" -> Logger.e(TAG, msg)
    }
  }

  private fun handlerGetMusicList(call: MethodCall, result: Result) {
    // Answers true at once, before the list exists; the list itself is delivered later through the
    // event channel.
    result.success(true)
    Thread {
      Log.i(TAG, "NativeMusicUtil.getMusicList")
      // The query runs on a new thread. The JSON is posted back to the main looper because event
      // sinks must be used on the platform thread.
      val musicList = NativeMusicUtil.getMusicList(mContext!!)
      Log.i(TAG, "NativeMusicUtil.getMusicList${musicList?.size}")
      // A null list is sent as an empty string rather than "[]", so the listener receives either
      // form.
      var musicListStr = ""
      if(musicList != null)
      {
        musicListStr = Gson().toJson(musicList)
      }
      Handler(Looper.getMainLooper()).post {
        eventSink?.success(musicListStr)
      }
    }.start()
  }

  private fun saveToPhotoAlbumWithPath(call: MethodCall, result: Result) {
    // Picks the save routine by fileType; each of the three routines replies 1.
    when (call.argument<String?>("fileType")) {
      "image" -> saveImageToAlbumWithPath(call, result)
      "audio" -> saveAudioToAlbumWithPath(call, result)
      "video" -> saveVideoToAlbumWithPath(call, result)
    }
  }

  private fun saveVideoToAlbumWithPath(call: MethodCall, result: Result) {
    val filePath: String? = call.argument<String>("filePath")
    // 获取视频宽高
    var videoWidth = call.argument<Int>("videoWidth") ?: 0
    var videoHeight = call.argument<Int>("videoHeight") ?: 0
    // Accepts any numeric duration, since Dart integers can arrive as Integer or Long, and
    // normalizes it to Long; 0 means unknown.
    var duration = call.argument<Number>("duration")?.toLong() ?: 0L
    Log.i(TAG, "filePath:$filePath   videoWidth:$videoWidth   videoHeight:$videoHeight duration:$duration")
    val targetFile = File(filePath)
    if (targetFile.exists()) {
      val values = ContentValues()
      // DATE_ADDED and DATE_MODIFIED are in seconds while DATE_TAKEN is in milliseconds, hence
      // nowSecond * 1000.
      val nowSecond = System.currentTimeMillis() / 1000
      values.put(MediaStore.MediaColumns.TITLE, targetFile.name)
      values.put(MediaStore.MediaColumns.DISPLAY_NAME, targetFile.name)
      values.put(MediaStore.MediaColumns.DATE_MODIFIED, nowSecond)
      values.put(MediaStore.MediaColumns.DATE_ADDED, nowSecond)
      values.put(MediaStore.MediaColumns.DATA, targetFile.absolutePath)
      values.put(MediaStore.MediaColumns.SIZE, targetFile.length())
      values.put(MediaStore.MediaColumns.DATE_TAKEN, nowSecond * 1000)

      // try to fetch duration/resolution via MediaPlayer when missing
      if (duration == 0L) {
        try {
          val mediaPlayer = MediaPlayer()
          mediaPlayer.setDataSource(filePath)
          mediaPlayer.prepare()
          duration = mediaPlayer.duration.toLong() // 单位：毫秒
          videoWidth = mediaPlayer.videoWidth
          videoHeight = mediaPlayer.videoHeight
          mediaPlayer.release()
        } catch (e: IOException) {}
      }

      if (duration > 0) {
        values.put(MediaStore.Video.Media.DURATION, duration)
      }
      values.put(MediaStore.MediaColumns.WIDTH, videoWidth)
      values.put(MediaStore.MediaColumns.HEIGHT, videoHeight)
      var collection: Uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
      // From API 30 the row goes under a relative path on the primary external volume and the
      // bytes are copied in below. On older releases the row only points at the existing file
      // through DATA.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        values.put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/Folder")
        collection =  MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
      }

      values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")

      // The insert creates the media entry; on API 30 and above the next block writes the file's
      // bytes into it.
      val external: Uri? = mContext?.contentResolver?.insert(collection, values)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        values.put(MediaStore.Video.Media.IS_PENDING, 1)
        try {
          val pfd: ParcelFileDescriptor? =
            mContext?.contentResolver?.openFileDescriptor(external!!, "w")
          val fd: FileDescriptor = pfd!!.fileDescriptor
          val out = FileOutputStream(fd)
          val input = FileInputStream(targetFile)
          val buf = ByteArray(8192)
          var len: Int
          // Copies in 8 KB chunks until read reports end of stream; any failure inside the copy is
          // only printed.
          while (input.read(buf).also { len = it } > 0) {
            out.write(buf, 0, len)
          }
          out.close()
          input.close()
          pfd.close()
        } catch (e: Exception) {
          e.printStackTrace()
        }
        // Clearing values before the update means only IS_PENDING is written, so the metadata
        // given at insert stays as it was.
        values.clear()
        values.put(MediaStore.Video.Media.IS_PENDING, 0)
        mContext?.contentResolver?.update(external!!, values, null, null)
      }
    }
    // Answers 1 whether or not the file existed or the copy succeeded.
    result.success(1)
  }

  private fun saveImageToAlbumWithPath(call: MethodCall, result: Result) {
    val filePath: String? = call.argument<String>("filePath")
    Log.i(TAG, "------- filePath:$filePath")
    val targetFile = File(filePath!!)
    if (targetFile.exists()) {
      // This test is strictly greater than R, so API 30 and below take the legacy insertImage
      // branch with the file path and name. Only newer releases insert a row and stream the bytes
      // into it.
      if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
        val values = ContentValues()
        //设置文件名
        values.put(MediaStore.Images.Media.DISPLAY_NAME, targetFile.name)
        //设置文件类型
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/*")
        //插入时间
        values.put(
          MediaStore.Images.Media.DATE_ADDED,
          System.currentTimeMillis() / 1000
        )
        //修改时间
        values.put(
          MediaStore.Images.Media.DATE_MODIFIED,
          System.currentTimeMillis() / 1000
        )
        val uri: Uri? = mContext?.contentResolver?.insert(
          MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
          values
        )
        values.put(MediaStore.Video.Media.IS_PENDING, 1)

        //保存图片
        var outputStream: OutputStream
        try {
          // Opens an output stream on the new row; a null uri or stream throws inside the try and
          // is only printed.
          outputStream = mContext?.contentResolver
            ?.openOutputStream(uri!!)!!
          val input = FileInputStream(targetFile)
          val buf = ByteArray(8192)
          var len: Int
          while (input.read(buf).also { len = it } > 0) {
            outputStream.write(buf, 0, len)
          }
          outputStream.close()
          input.close()
        } catch (e: Exception) {
          e.printStackTrace()
        }
        values.clear()
        values.put(MediaStore.Video.Media.IS_PENDING, 0)
        mContext?.contentResolver?.update(uri!!, values, null, null)
      } else {
        try {
          MediaStore.Images.Media.insertImage(
            mContext?.contentResolver, targetFile.absolutePath, targetFile.name, null
          )
        } catch (e: FileNotFoundException) {
          e.printStackTrace()
        }
      }
    }
    result.success(1)
  }

  private fun saveAudioToAlbumWithPath(call: MethodCall, result: Result) {
    val filePath: String? = call.argument<String>("filePath")
    Log.i(TAG, "filePath:$filePath")
    val targetFile = File(filePath)
    if (targetFile.exists()) {
      val values = ContentValues()
      val nowSecond = System.currentTimeMillis() / 1000
      values.put(MediaStore.MediaColumns.TITLE, targetFile.name)
      values.put(MediaStore.MediaColumns.DISPLAY_NAME, targetFile.name)
      values.put(MediaStore.MediaColumns.DATE_MODIFIED, nowSecond)
      values.put(MediaStore.MediaColumns.DATE_ADDED, nowSecond)
      values.put(MediaStore.MediaColumns.DATA, targetFile.absolutePath)
      values.put(MediaStore.MediaColumns.SIZE, targetFile.length())
      values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*")
      // As with video, 0 means no duration was given, and the file is then probed; audio probes no
      // dimensions.
      var duration = call.argument<Number>("duration")?.toLong() ?: 0L

      // try to fetch duration via MediaPlayer when missing
      if (duration == 0L) {
        try {
          val mediaPlayer = MediaPlayer()
          mediaPlayer.setDataSource(filePath)
          mediaPlayer.prepare()
          duration = mediaPlayer.duration.toLong() // 单位：毫秒
          mediaPlayer.release()
        } catch (e: IOException) {}
      }

      if (duration > 0) {
        values.put(MediaStore.Audio.Media.DURATION, duration)
      }

      // Audio always uses the default external collection and sets no relative path, unlike the
      // video routine.
      val collection: Uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
      val external: Uri? = mContext?.contentResolver?.insert(collection, values)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        values.put(MediaStore.Audio.Media.DATE_TAKEN, System.currentTimeMillis())
        values.put(MediaStore.Video.Media.IS_PENDING, 1)
        try {
          val pfd = mContext?.contentResolver?.openFileDescriptor(external!!, "w")
          val fd = pfd!!.fileDescriptor
          val out = FileOutputStream(fd)
          val input = FileInputStream(targetFile)
          val buf = ByteArray(8192)
          var len: Int
          while (input.read(buf).also { len = it } > 0) {
            out.write(buf, 0, len)
          }

          out.close()
          input.close()
          pfd.close()
        } catch (e: Exception) {
          e.printStackTrace()
        }
        values.clear()
        values.put(MediaStore.Video.Media.IS_PENDING, 0)
        mContext?.contentResolver?.update(external!!, values, null, null)
      }
    }
    // The scan is requested even when the file did not exist, after any media-store writes above.
    notifyMediaScan(targetFile)
    result.success(1)
  }

  private fun notifyMediaScan(targetFile: File) {
    // The scanner callback gives a content uri when the file was indexed; if it is null, the
    // broadcast falls back to a file uri built from the path.
    MediaScannerConnection.scanFile(
      mContext, arrayOf(targetFile.absolutePath), null
    ) { _, uri ->
      if (uri == null) {
        mContext?.sendBroadcast(
          Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(targetFile))
        )
      } else {
        mContext?.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri))
      }
    }
  }

  /**
   * Only the method handler is removed. mContext is cleared for every instance because it lives in
   * the companion.
   */
  override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
    mContext = null
    if (mChannel != null) {
      mChannel!!.setMethodCallHandler(null)
      mChannel = null
    }
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    this.activityBinding = binding
    installApk = InstallApk()
    // The listener acts only on request code 1234 with RESULT_OK, continuing the install through
    // install24 with the file and app id held by the helper. Returning true marks the result
    // consumed; false leaves it for other listeners.
    binding.addActivityResultListener(
      PluginRegistry.ActivityResultListener { requestCode, resultCode, intent ->
        Log.d("ActivityResultListener", "requestCode=$requestCode, resultCode = $resultCode, intent = $intent");
        if (resultCode == Activity.RESULT_OK && requestCode == 1234) {
          installApk.install24(binding.activity, installApk.getApkFile(), installApk.getAppId())
          return@ActivityResultListener true
        }
        return@ActivityResultListener false
      }
    )
  }

  override fun onDetachedFromActivityForConfigChanges() {
    TODO("Not yet implemented")
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    TODO("Not yet implemented")
  }

  override fun onDetachedFromActivity() {
    // After this, the keyboard and install calls see a null activity.
    this.activityBinding = null
  }
}
