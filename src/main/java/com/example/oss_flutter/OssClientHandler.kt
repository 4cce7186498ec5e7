/*
 * Bridges Flutter upload requests to the OSS Android SDK, keeping one OssModel per caller-chosen
 * id in a synchronized map. init must run first for an id: it builds the credential provider and
 * OSSClient, stores the model and opens an event channel whose sink is kept on the model. upload
 * and resumeUpload look the model up, start an async request and keep its task so pause and cancel
 * can stop it. The completion callbacks hand the outcome to the inherited reporting methods, which
 * this class overrides to drop the model once it is finished.
 */
package com.example.oss_flutter

import android.content.Context
import android.os.Build
import android.util.Log
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.alibaba.sdk.android.oss.model.ResumableUploadRequest
import com.alibaba.sdk.android.oss.model.ResumableUploadResult
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import java.io.File
import java.util.Collections

/**
 * The instance methods use the constructor's mContext, which shadows the companion field, so they
 * keep the context from the first getInstance call.
 */
class OssClientHandler private constructor(private val mContext: Context) : ClientHandlerInterface {
    private var ossMap: MutableMap<String, OssModel> = Collections.synchronizedMap(HashMap())
    val TAG = "OssClientHandler"

    companion object {
        var mContext: Context? = null

        @Volatile
        private var mOssClientHandler: OssClientHandler? = null

        /**
         * Double-checked locking on the volatile field creates at most one handler. Later calls
         * only overwrite the companion mContext, never the instance's own context.
         */
        fun getInstance(context: Context): OssClientHandler? {
            mContext = context
            if (mOssClientHandler == null) {
                synchronized(OssClientHandler::class.java) {
                    if (mOssClientHandler == null) {
                        mOssClientHandler = OssClientHandler(context)
                    }
                }
            }
            return mOssClientHandler
        }
    }

    /**
     * A second init with the same id replaces the stored model and its client, and registers a
     * fresh stream handler on the same channel name.
     */
    override fun init(ossModel: OssModel, messenger: BinaryMessenger): Boolean {
        Log.i(TAG, "init")
        Log.i(TAG,"SDK版本： ${Build.VERSION.SDK_INT}")
        // STS credentials are used when requested or when a security token is supplied
        val credentialProvider: OSSCredentialProvider = if (!ossModel.stsToken) {
            if (ossModel.securityToken.isNullOrEmpty())
                OSSPlainTextAKSKCredentialProvider(ossModel.accessKeyId, ossModel.accessKeySecret)
            else
                OSSStsTokenCredentialProvider(ossModel.accessKeyId, ossModel.accessKeySecret, ossModel.securityToken)
        } else {
            OSSStsTokenCredentialProvider(ossModel.accessKeyId, ossModel.accessKeySecret, ossModel.securityToken)
        }

        // The client is built with the plugin's application context rather than this handler's
        // context. That context is null once the plugin is detached from the engine.
        val applicationContext = OssFlutterPlugin.context
        ossModel.ossClient = OSSClient(applicationContext, ossModel.endPoint, credentialProvider)

        ossMap[ossModel.id] = ossModel

        // Dart listens on this id-suffixed name, so each configured id gets its own stream of
        // progress and result events.
        val eventChannel = EventChannel(messenger, "mix.galnetra.com/Oss/UploadEvents_" + ossModel.id)
        eventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, eventSink: EventChannel.EventSink?) {
                Log.i(TAG, "onListen")
                // Progress and results have no sink until Dart starts listening. onCancel leaves
                // the stored sink in place.
                ossModel.events = eventSink
            }

            override fun onCancel(arguments: Any?) {
                Log.i(TAG, "onCancel")
            }
        })

        return true
    }

    override fun resumeUpload(id: String, ossFileName: String, filePath: String, fileId: String) {
        Log.i(TAG, "resumeUpload")
        // The object key is uploadPath concatenated directly with the file name, with no separator
        // added. For example, "videos/" plus "a.mp4" gives "videos/a.mp4".
        var objectKey = ossFileName
        val ossModel = ossMap[id]
        if (ossModel == null) {
            Log.i(TAG, "ossModel == null")
            return
        }
        ossModel.fileId = fileId

        if (ossModel.uploadPath != null)
            objectKey = ossModel.uploadPath + objectKey

        // Checkpoint files of resumable uploads are kept here
        val recordDirectory = mContext.filesDir.absolutePath + "/oss_record/"
        val dir = File(recordDirectory)
        if (!dir.exists()) {
            dir.mkdirs()
        }

        val resumableUpload: ResumableUploadRequest

        // Above Android P, the file is passed as a Uri built from the path, and below it as the
        // raw path.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            val uri = getUriByPath(mContext, filePath);
            resumableUpload = ResumableUploadRequest(ossModel.bucketName, objectKey, uri, recordDirectory)
        }else{
            resumableUpload = ResumableUploadRequest(ossModel.bucketName, objectKey, filePath, recordDirectory)
        }

        // Keeping the already uploaded parts on cancel is what lets pause followed by resume carry
        // on from the checkpoint.
        resumableUpload.setDeleteUploadOnCancelling(false)
        resumableUpload.progressCallback =
                OSSProgressCallback<ResumableUploadRequest> { _, currentSize, totalSize -> setProgress(currentSize, totalSize, ossModel) }
        try {
            // A null client only logs. The task then stays null, no callback ever fires, and the
            // model remains in the map.
            if (ossModel.ossClient == null) {
                Log.i(TAG, "ossModel.ossClient == null")
            }
            ossModel.task = ossModel.ossClient?.asyncResumableUpload(resumableUpload, object : OSSCompletedCallback<ResumableUploadRequest?, ResumableUploadResult?> {
                override fun onSuccess(request: ResumableUploadRequest?, result: ResumableUploadResult?) {
                    Log.i(TAG, "onSuccess2")
                    setUploadSuccess(ossModel)
                }

                override fun onFailure(request: ResumableUploadRequest?, clientException: ClientException?, serviceException: ServiceException?) {
                    // A null exception contributes the text "null". For example, a service-only
                    // failure gives "null   <service message>". The cancelled flag comes only from
                    // the client exception.
                    setUploadFail(ossModel, clientException?.message.toString() + "   " + serviceException?.message, clientException?.isCanceledException ?: false)
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            setUploadError(e, ossModel)
        }
    }

    /**
     * Same flow as resumeUpload but with a single put request, so there is no checkpoint and an
     * interrupted upload restarts from zero.
     */
    override fun upload(id: String, ossFileName: String, filePath: String, fileId: String) {
        var objectKey = ossFileName
        Log.i(TAG, "upload")
        val ossModel = ossMap[id]
        if (ossModel == null) {
            Log.i(TAG, "ossModel == null")
            return
        }

        ossModel.fileId = fileId

        if (ossModel.uploadPath != null)
            objectKey = ossModel.uploadPath + objectKey

        val put: PutObjectRequest
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            val uri = getUriByPath(mContext, filePath);
            put = PutObjectRequest(ossModel.bucketName, objectKey, uri)
        }else {
            put = PutObjectRequest(ossModel.bucketName, objectKey, filePath)
        }

        put.progressCallback = OSSProgressCallback { _: PutObjectRequest?, currentSize: Long, totalSize: Long -> setProgress(currentSize, totalSize, ossModel) }
        try {
            if (ossModel.ossClient == null) {
                Log.i(TAG, "ossModel.ossClient == null")
            }
            ossModel.task = ossModel.ossClient?.asyncPutObject(put, object : OSSCompletedCallback<PutObjectRequest?, PutObjectResult?> {
                override fun onSuccess(request: PutObjectRequest?, result: PutObjectResult?) {
                    Log.i(TAG, "onSuccess2")
                    setUploadSuccess(ossModel)
                }

                override fun onFailure(request: PutObjectRequest?, clientException: ClientException?, serviceException: ServiceException?) {
                    setUploadFail(ossModel, clientException?.message.toString() + "   " + serviceException?.message, clientException?.isCanceledException ?: false)
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            setUploadError(e, ossModel)
        }
    }

    /**
     * Looks the model up by the init id, not by fileId. An unknown id returns quietly.
     */
    override fun cancelWithFileId(id: String) {
        val ossModel = ossMap[id] ?: return
        if (ossModel.task != null) {
            ossModel.task?.cancel()
        }
    }

    override fun cancelAll() {
        // Iterating a synchronizedMap needs manual locking on the map itself. Without it, a
        // completion callback removing an entry could break the loop.
        synchronized(ossMap) {
            for ((_, value) in ossMap) {
                if (value.task != null){
                    value.task?.cancel();
                }
            }
            // Clearing the map means later pause, resume or upload calls for these ids return
            // early until init runs again.
            ossMap.clear()
        }
    }

    override fun setUploadFail(ossModel: OssModel, errorMsg: String, isCancelled: Boolean) {
        super.setUploadFail(ossModel, errorMsg, isCancelled)
        // Cancelled failures keep the model so the same id can be resumed. Any other failure
        // removes it, and a new init is then required.
        if (!isCancelled) {
            ossMap.remove(ossModel.id);
        }
    }

    override fun setUploadError(e: Exception, ossModel: OssModel) {
        super.setUploadError(e, ossModel)
        ossMap.remove(ossModel.id)
    }

    override fun setUploadSuccess(ossModel: OssModel) {
        super.setUploadSuccess(ossModel)
        ossMap.remove(ossModel.id)
    }

    /**
     * Pause is the same as a cancel. Resuming depends on the retained parts and the checkpoint
     * written by resumeUpload.
     */
    override fun pause(id: String, ossFileName: String) {
        val ossModel = ossMap[id] ?: return
        if (ossModel.task != null) {
            ossModel.task?.cancel()
        }
    }

    override fun resume(id: String, ossFileName: String, filePath: String?, fileId: String?) {
        // filePath and fileId must be supplied. A null one throws NullPointerException here.
        resumeUpload(id, ossFileName, filePath!!, fileId!!)
    }
}
