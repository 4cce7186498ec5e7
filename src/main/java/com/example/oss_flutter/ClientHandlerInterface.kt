/*
 * Declares the upload operations each storage backend implements and supplies shared default
 * helpers that turn progress, success, failure and errors into maps sent to Dart through the
 * model's event sink. Each helper builds its map on the calling thread and posts the sink call to
 * the main looper, where Flutter expects event sink calls. The companion picks a singleton backend
 * by storeType.
 */
package com.example.oss_flutter

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.FileProvider
import io.flutter.plugin.common.BinaryMessenger
import java.io.File

interface ClientHandlerInterface {
    fun init(ossModel: OssModel, messenger: BinaryMessenger): Boolean
    fun resumeUpload(
        id: String,
        ossFileName: String,
        filePath: String,
        fileId: String
    )

    fun upload(
        id: String, ossFileName: String, filePath: String,
        fileId: String
    )

    fun pause(id: String, ossFileName: String)
    fun resume(id: String, ossFileName: String, filePath: String?, fileId: String?)
    fun cancelWithFileId(id: String)
    fun cancelAll()
    /**
     * Progress is a fraction, not a percent: 512 of 2048 bytes gives 0.25, and a totalSize of 0
     * gives NaN or Infinity.
     */
    fun setProgress(currentSize: Long, totalSize: Long, ossModel: OssModel) {
        val info: MutableMap<String, Any> = HashMap()
        info["event"] = "onProgress"
        info["fileId"] = ossModel.fileId
        val progress: Double = currentSize / (totalSize * 1.0)
        info["progress"] = progress
        Handler(Looper.getMainLooper()).post(Runnable {
            ossModel.events.success(info)
        })
    }

    /**
     * Failures and errors both send onUploadFail; only this helper adds isCancelled, so Dart sees
     * that key only on some failure events.
     */
    fun setUploadFail(
        ossModel: OssModel, errorMsg: String,
        isCancelled: Boolean
    ) {
        val info: MutableMap<String, Any> = HashMap()
        info["event"] = "onUploadFail"
        info["fileId"] = ossModel.fileId
        info["errMsg"] = errorMsg
        info["isCancelled"] = isCancelled
        Handler(Looper.getMainLooper()).post(Runnable {
            ossModel.events.success(info)
            Log.i(
                "ClientHandlerInterface",
                "onFailure1: $info"
            )
        })
        Log.i("ClientHandlerInterface", "fail:$errorMsg")
    }

    fun setUploadError(e: Exception, ossModel: OssModel) {
        Log.i("ClientHandlerInterface", "fail:" + e.message)
        val info: MutableMap<String, Any> = HashMap()
        info["event"] = "onUploadFail"
        info["fileId"] = ossModel.fileId
        // toString() turns a null message into the text "null" instead of leaving the map value
        // null.
        info["errMsg"] = e.message.toString()
        Handler(Looper.getMainLooper()).post(Runnable {
            ossModel.events.success(info)
            Log.i(
                "ClientHandlerInterface",
                "onFailure2: $info"
            )
        })
    }

    fun setUploadSuccess(ossModel: OssModel) {
        Log.i("ClientHandlerInterface", "onSuccess2")
        val info: MutableMap<String, Any> = HashMap()
        info["event"] = "onUploadSuccess"
        info["fileId"] = ossModel.fileId
        Handler(Looper.getMainLooper()).post(Runnable {
            ossModel.events.success(info)
        })
    }

    /**
     * 文件路径转uri
     *
     * @param filePath 文件路径
     * @return Android 7.0及以上为FileProvider的content://格式uri，否则为file://格式uri
     */
    fun getUriByPath(context: Context, filePath: String): Uri {
        // The FileProvider authority is the package name plus ".sharefileprovider" and must match
        // a provider declared in the manifest, or getUriForFile throws.
        val uri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FileProvider.getUriForFile(context, context.applicationInfo.packageName + ".sharefileprovider", File(filePath))
        } else {
            Uri.fromFile(File(filePath))
        }
        return uri
    }

    companion object {
        fun getInstance(
            context: Context,
            storeType: String?
        ): ClientHandlerInterface {
            // Only the exact storeType "aws_s3" selects S3; any other value, including null, uses
            // OssClientHandler.
            return if (storeType == "aws_s3") {
                AwsClientHandler.getInstance(context)
            } else {
                OssClientHandler.getInstance(context)!!
            }
        }
    }
}
