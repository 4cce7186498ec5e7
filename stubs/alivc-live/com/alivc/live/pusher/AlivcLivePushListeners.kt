// Stand-in for the Aliyun live pusher SDK (not served by any registry): the error value and the
// info, error and network listeners a pusher reports to.
package com.alivc.live.pusher

class AlivcLivePushError(val code: Int, val msg: String?)

interface AlivcLivePushInfoListener {
    fun onPreviewStarted(p0: AlivcLivePusher?)
    fun onPreviewStoped(p0: AlivcLivePusher?)
    fun onFirstFramePreviewed(p0: AlivcLivePusher?)
    fun onPushStarted(p0: AlivcLivePusher?)
    fun onFirstAVFramePushed(p0: AlivcLivePusher?)
    fun onPushPauesed(p0: AlivcLivePusher?)
    fun onPushResumed(p0: AlivcLivePusher?)
    fun onPushStoped(p0: AlivcLivePusher?)
    fun onPushRestarted(p0: AlivcLivePusher?)
    fun onDropFrame(p0: AlivcLivePusher?, p1: Int, p2: Int)
    fun onAdjustBitRate(p0: AlivcLivePusher?, curBr: Int, targetBr: Int)
    fun onAdjustFps(p0: AlivcLivePusher?, p1: Int, p2: Int)
}

interface AlivcLivePushErrorListener {
    fun onSystemError(p0: AlivcLivePusher?, p1: AlivcLivePushError?)
    fun onSDKError(p0: AlivcLivePusher?, p1: AlivcLivePushError?)
}

interface AlivcLivePushNetworkListener {
    fun onNetworkPoor(p0: AlivcLivePusher?)
    fun onNetworkRecovery(p0: AlivcLivePusher?)
    fun onReconnectStart(p0: AlivcLivePusher?)
    fun onReconnectFail(p0: AlivcLivePusher?)
    fun onReconnectSucceed(p0: AlivcLivePusher?)
    fun onConnectionLost(p0: AlivcLivePusher?)
    fun onConnectFail(p0: AlivcLivePusher?)
    fun onSendDataTimeout(p0: AlivcLivePusher?)
    fun onPacketsLost(p0: AlivcLivePusher?)
    fun onSendMessage(p0: AlivcLivePusher?)
    fun onPushURLAuthenticationOverdue(p0: AlivcLivePusher?): String
}
