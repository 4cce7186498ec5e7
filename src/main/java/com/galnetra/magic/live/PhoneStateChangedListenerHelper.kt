/*
 * Subscribes to the phone's call state and turns it into two callbacks: off-hook and idle both go
 * to onAnswerChanged, with false and true respectively, and ringing goes to onCallRinging.
 * Register and unregister use the same instance, so LISTEN_NONE cancels the earlier subscription.
 */
package com.galnetra.magic.live

import android.content.Context
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager

class PhoneStateChangedListenerHelper : PhoneStateListener() {

    private var mListener: OnAnswerChangedListener? = null

    /**
     * A null context makes this a no-op; the listener stays registered with the TelephonyManager
     * until unregister is called.
     */
    fun register(context: Context?) {
        if (context != null) {
            with(context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager) {
                listen(this@PhoneStateChangedListenerHelper, PhoneStateListener.LISTEN_CALL_STATE)
            }
        }
    }

    /**
     * Unlike register, this needs a non-null context.
     */
    fun unregister(context: Context) {
        (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
            .listen(this, PhoneStateListener.LISTEN_NONE)
    }

    /**
     * Only one listener is kept; call-state changes that arrive before it is set are ignored.
     */
    fun setOnAnswerChangedListener(listener: OnAnswerChangedListener) {
        mListener = listener
    }

    interface OnAnswerChangedListener {
        fun onAnswerChanged(isHangUp: Boolean)

        fun onCallRinging()
    }

    /**
     * States outside these three reach no callback, and the base implementation still runs
     * afterwards.
     */
    override fun onCallStateChanged(state: Int, phoneNumber: String?) {
        when (state) {
            //无活动
            TelephonyManager.CALL_STATE_IDLE -> mListener?.onAnswerChanged(true)
            //响铃
            TelephonyManager.CALL_STATE_RINGING -> mListener?.onCallRinging()
            //接听
            TelephonyManager.CALL_STATE_OFFHOOK -> mListener?.onAnswerChanged(false)
        }
        super.onCallStateChanged(state, phoneNumber)
    }

}
