/*
 * Keeps a flag recording whether a broadcast has seen no network. Only the first later broadcast
 * that sees a network calls reconnectPushAsync, so further connected broadcasts do nothing. Pusher
 * and push URL are set from outside and may be null; a null pusher skips the reconnect but the
 * flag is still cleared.
 */
package com.galnetra.magic.live

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.alivc.live.pusher.AlivcLivePusher
import com.galnetra.magic.live.utils.NO_NETWORK
import com.galnetra.magic.live.utils.getAPNType
import com.galnetra.magic.live.utils.handleException

/**
 * Watches connectivity changes; when a lost connection comes back, the attached pusher is
 * reconnected to the push URL.
 */
class ConnectivityChangedReceiver : BroadcastReceiver() {

    private var mLivePusher: AlivcLivePusher? = null
    private var mPushUrl: String? = null
    private var isNetworkLost = false

    fun attachLivePusher(livePusher: AlivcLivePusher?) {
        mLivePusher = livePusher
    }

    fun setPushUrl(pushUrl: String?) {
        mPushUrl = pushUrl
    }

    fun detachLivePusher() {
        mLivePusher = null
    }

    override fun onReceive(context: Context, intent: Intent?) {
        if (getAPNType(context) == NO_NETWORK) {
            isNetworkLost = true
        } else if (isNetworkLost) {
            isNetworkLost = false
            // Exceptions from the pusher go to handleException instead of leaving onReceive.
            try {
                mLivePusher?.reconnectPushAsync(mPushUrl)
            } catch (e: Exception) {
                handleException(e)
            }
        }
    }
}
