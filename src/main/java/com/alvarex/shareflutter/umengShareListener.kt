/*
 * Turns Umeng share callbacks into one reply on a Flutter Result. Success, error and cancel each
 * send a string through result.success, so Dart gets every outcome as a value, never as an error.
 */
package com.alvarex.shareflutter

import android.content.Context

import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA

import io.flutter.plugin.common.MethodChannel

/**
 * 友盟分享回调
 */
class umengShareListener constructor(activity: Context, shareMedia: SHARE_MEDIA,private val result: MethodChannel.Result) : UMShareListener {

    /**
     * Sends no reply; the result is left for a final callback.
     */
    override fun onStart(shareMedia: SHARE_MEDIA?) {

    }

    override fun onResult(shareMedia: SHARE_MEDIA?) {
       result.success("success")
    }

    override fun onError(shareMedia: SHARE_MEDIA?, throwable: Throwable?) {
        // The throwable is dropped; Dart receives only the string "error".
        result.success("error")
    }

    override fun onCancel(shareMedia: SHARE_MEDIA?) {
          result.success("cancel")
    }
}
