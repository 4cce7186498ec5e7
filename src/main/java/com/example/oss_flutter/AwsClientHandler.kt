/*
 * Uploads local files to S3-compatible storage for a Flutter plugin, keeping one configured
 * OssModel per caller id in a map. init must run first for an id: it builds an AmazonS3Client from
 * the model's keys, protocol, path-style flag and endpoint, stores the client on the model, and
 * registers an event channel whose sink the model keeps. upload and resumeUpload start a
 * TransferUtility upload and forward its states and progress to the interface's event helpers,
 * while pause and resume find that transfer again by its saved key. Success, failure, error and
 * cancel remove the id from the map, so later calls for that id return early until init runs
 * again.
 */
package com.example.oss_flutter

import android.content.Context
import android.util.Log
import com.amazonaws.ClientConfiguration
import com.amazonaws.Protocol
import com.amazonaws.auth.BasicAWSCredentials
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.amazonaws.mobileconnectors.s3.transferutility.TransferType
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.amazonaws.services.s3.AmazonS3
import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.services.s3.S3ClientOptions
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import java.io.File

/**
 * The constructor is private, so instances come only from getInstance and every caller shares one
 * map.
 */
class AwsClientHandler private constructor(private val mContext: Context) :
    ClientHandlerInterface {
    /**
     * Keyed by OssModel.id; an entry lives from init until its upload succeeds, fails, errors or
     * is cancelled.
     */
    private var ossMap = HashMap<String, OssModel>()
    val TAG = "AwsClientHandler"

    override fun init(ossModel: OssModel, messenger: BinaryMessenger): Boolean {
        Log.i(TAG, "init")
        // Obtained before any TransferUtility is built, as the AWS transfer library expects, so
        // transfers can react to network loss.
        TransferNetworkLossHandler.getInstance(mContext)
        var basicAWSCredentials = BasicAWSCredentials(ossModel.accessKeyId, ossModel.accessKeySecret)
        var  clientConfiguration = ClientConfiguration()

        // Only the exact string "http" selects plain HTTP; any other value falls back to HTTPS.
        if (ossModel.protocol == "http") {
            clientConfiguration.protocol = Protocol.HTTP
        } else {
            clientConfiguration.protocol = Protocol.HTTPS
        }

        // Path-style access puts the bucket in the URL path instead of the host name; transfer
        // acceleration stays off.
        val s3Options = S3ClientOptions.builder()
            .setAccelerateModeEnabled(false)
            .setPathStyleAccess(ossModel.pathStyle)
            .build()
        val amazonS3 =
            AmazonS3Client(basicAWSCredentials,clientConfiguration)
        amazonS3.setS3ClientOptions(s3Options)

        // Points the client at the model's endpoint instead of the default AWS one.
        amazonS3.setEndpoint(ossModel.endPoint)
        ossModel.amazonS3 = amazonS3
        // A second init with the same id replaces the earlier model in the map.
        ossMap.put(ossModel.id,ossModel)
        // The channel name ends with the model id, so Dart listens per configuration; the sink is
        // stored only once Dart starts listening.
        EventChannel(messenger, "mix.galnetra.com/Oss/UploadEvents_"+ossModel.id).setStreamHandler(object :
            EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                Log.i(TAG, "onListen")
                ossModel.events = events
            }

            // Cancelling the stream leaves the stored sink on the model.
            override fun onCancel(arguments: Any?) {
                Log.i(TAG, "onCancel")
            }
        })

        return true
    }

    /**
     * Starts a new upload stored under uploadPath + ossFileName, e.g. "docs/" and "a.png" give the
     * key "docs/a.png". The key, TransferUtility and observer id are saved on the model so pause,
     * resume and cancelWithFileId can find the transfer later.
     */
    override fun resumeUpload(
        id: String,
        ossFileName: String,
        filePath: String,
        fileId: String
    ) {
        Log.i(TAG, "resumeUpload")
        val ossModel = ossMap[id]
        // An unknown id, never initialised or already finished, is only logged and no event goes
        // to Dart.
        if (ossModel == null) {
            Log.i(TAG, "ossModel == null")
            return
        }
        ossModel.fileId = fileId
        var ossName = ossFileName
        ossModel.uploadPath?.let {
            ossName = it + ossFileName
        }

        ossModel.awsSaveKey = ossName
        try {
            val transferUtility = TransferUtility(
                ossModel.amazonS3, mContext
            )


            val observer = transferUtility.upload(
                ossModel.bucketName,
                ossName,  //上传之后保存名字
                File(filePath)
            )
            ossModel.transferUtility = transferUtility
            ossModel.transferObserverId = observer.id
            // COMPLETED and FAILED report to Dart and drop the id from the map; CANCELED and
            // PAUSED only detach this listener, so resume has to attach its own.
            observer.setTransferListener(object : TransferListener {
                override fun onStateChanged(
                    id: Int,
                    state:
                    TransferState?
                ) {
                    if (state == TransferState.COMPLETED) {
                        setUploadSuccess(ossModel)
                        Log.i(TAG, "aws上传成功")
                    }
                    if (state == TransferState.CANCELED) {
                        observer.cleanTransferListener()
                        Log.i(TAG, "aws上传取消")
                    }
                    if (state == TransferState.PAUSED) {
                        observer.cleanTransferListener()
                        Log.i(TAG, "aws上传暂停")
                    }
                    if (state == TransferState.FAILED) {
                        Log.i(TAG, "aws上传失败")
                        // A failed transfer is sent with isCancelled set to true.
                        setUploadFail(ossModel, "aws上传失败", true)
                    }
                }

                override fun onProgressChanged(
                    id: Int,
                    bytesCurrent: Long,
                    bytesTotal: Long
                ) {
                    setProgress(bytesCurrent, bytesTotal, ossModel)
                }

                // Errors go through the overriding setUploadError, which also removes the id.
                override fun onError(id: Int, ex: Exception) {
                    setUploadError(ex, ossModel)
                    Log.i(TAG, ex.toString())

                }
            })
        } catch (e: Exception) {
            // Exceptions thrown while building the TransferUtility or starting the upload are
            // reported to Dart as upload errors.
            e.printStackTrace()
            setUploadError(e, ossModel)
        }
    }

    /**
     * Plain uploads take the same path as resumeUpload, and both start a fresh transfer.
     */
    override fun upload(id: String, ossFileName: String, filePath: String, fileId: String) {
        resumeUpload(id, ossFileName, filePath, fileId)
    }

    override fun cancelWithFileId(id: String) {
        val ossModel = ossMap[id]
        // The id is the map key given to init, not the fileId; without a started transfer nothing
        // happens.
        if (ossModel == null || ossModel.transferUtility == null) {
            return
        }

        // No Dart event is sent for a cancel; the entry is dropped here directly.
        ossModel.transferUtility!!.cancel(ossModel.transferObserverId)
        ossMap.remove(id)
    }

    override fun cancelAll() {
        // Cancels every started transfer; models whose upload never started are simply dropped by
        // the clear below.
        for (value in ossMap) {
            if (value.value.transferUtility != null) {
                value.value.transferUtility!!.cancel(value.value.transferObserverId)
            } else {
                value.value.transferUtility?.cancel(value.value.transferObserverId)
            }
        }
        ossMap.clear()
    }

    //======================================自己的事件=======================================
    override fun setUploadError(e: Exception, ossModel: OssModel){
        // Reports first, then drops the id; the posted Runnable still holds the model, so the
        // event is sent even after removal.
        super.setUploadError(e, ossModel)
        ossMap.remove(ossModel.id)
    }
    override fun setUploadSuccess(ossModel: OssModel) {
        super.setUploadSuccess(ossModel)
        ossMap.remove(ossModel.id)
    }
    override fun setUploadFail(ossModel: OssModel, errorMsg: String, isCancelled: Boolean) {
        super.setUploadFail(ossModel, errorMsg, isCancelled)
        ossMap.remove(ossModel.id)
    }

    /**
     * Pauses by matching uploads against awsSaveKey, rebuilding it from uploadPath + ossFileName
     * if none was saved. The model stays in the map so resume can use it.
     */
    override fun pause(id: String, ossFileName: String) {
        val ossModel = ossMap[id]
        if (ossModel == null) {
            return
        }
        // When this model never started an upload, a new TransferUtility over the same client is
        // used, so transfers the library already records under the key can still be found.
        val transferUtility = ossModel.transferUtility ?: TransferUtility(
            ossModel.amazonS3 as AmazonS3,
            mContext
        )
        var resumeKey = ossFileName
        ossModel.uploadPath?.let {
            resumeKey = it + ossFileName
        }
        if (ossModel.awsSaveKey == null) {
            ossModel.awsSaveKey  = resumeKey
        }

        // Every upload with a matching key is paused, not only the one in transferObserverId; its
        // listener is detached first.
        for (transferObserver in transferUtility.getTransfersWithType(TransferType.UPLOAD)) {
            if (transferObserver.key == ossModel.awsSaveKey) {
                transferObserver.cleanTransferListener()
                transferUtility.pause(transferObserver.id)
            }
        }
    }

    /**
     * Reattaches a listener and resumes each recorded upload whose key matches awsSaveKey;
     * filePath and fileId are not used, so events carry the model's existing fileId.
     */
    override fun resume(id: String, ossFileName: String, filePath: String?, fileId: String?) {
        val ossModel = ossMap[id]
        if (ossModel == null) {
            return
        }
        val transferUtility = ossModel.transferUtility ?: TransferUtility(
            ossModel.amazonS3 as AmazonS3,
            mContext
        )
        // Same key rule as pause and resumeUpload: the uploadPath prefix plus the file name.
        if (ossModel.awsSaveKey == null) {
            ossModel.awsSaveKey = if (ossModel.uploadPath != null) {
                ossModel.uploadPath + ossFileName
            } else {
                ossFileName
            }
        }
        for (transferObserver in transferUtility.getTransfersWithType(TransferType.UPLOAD)) {
            if (transferObserver.key == ossModel.awsSaveKey) {
                transferObserver.setTransferListener(object : TransferListener {
                    override fun onStateChanged(
                        id: Int,
                        state:
                        TransferState?
                    ) {
                        if (state == TransferState.COMPLETED) {
                            setUploadSuccess(ossModel)
                            Log.i(TAG, "aws续传上传成功")
                        }
                        if (state == TransferState.CANCELED) {
                            transferObserver.cleanTransferListener()
                            Log.i(TAG, "aws上传取消")
                        }
                        // Unlike the listener in resumeUpload, this one stays attached on PAUSED.
                        if (state == TransferState.PAUSED) {
                            Log.i(TAG, "aws上传暂停")
                        }
                        if (state == TransferState.FAILED) {
                            Log.i(TAG, "aws续传上传失败")
                            setUploadFail(ossModel, "aws续传上传失败", true)
                        }
                    }

                    override fun onProgressChanged(
                        id: Int,
                        bytesCurrent: Long,
                        bytesTotal: Long
                    ) {
                        setProgress(bytesCurrent, bytesTotal, ossModel)
                    }

                    override fun onError(id: Int, ex: Exception) {
                        setUploadError(ex, ossModel)
                        Log.i(TAG, ex.toString())
                    }
                })
                // Resumed only after the listener is set, so early progress and state changes
                // reach it.
                transferUtility.resume(transferObserver.id)
            }
        }
    }

    companion object {
        /**
         * Overwritten on every getInstance call; the instance itself keeps the context from its
         * first creation.
         */
        var mContext: Context? = null

        @Volatile
        private var awsClientHandler: AwsClientHandler? = null
        fun getInstance(context: Context): AwsClientHandler {
            mContext = context
            if (awsClientHandler == null) {
                synchronized(AwsClientHandler::class.java) {
                    if (awsClientHandler == null) {
                        awsClientHandler = AwsClientHandler(context)
                    }
                }
            }
            return awsClientHandler!!
        }
    }
}
