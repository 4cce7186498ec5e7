// Stand-in for the Aliyun live pusher SDK (not served by any registry): the custom face-detect and
// beauty-filter hooks a pusher calls.
package com.alivc.component.custom

interface AlivcLivePushCustomDetect {
    fun customDetectCreate()
    fun customDetectProcess(p0: Long, p1: Int, p2: Int, p3: Int, p4: Int, p5: Long): Long
    fun customDetectDestroy()
}

interface AlivcLivePushCustomFilter {
    fun customFilterCreate()
    fun customFilterSwitch(on: Boolean)
    fun customFilterProcess(inputTexture: Int, textureWidth: Int, textureHeight: Int, extra: Long): Int
    fun customFilterUpdateParam(
        fSkinSmooth: Float, fWhiten: Float, fWholeFacePink: Float, fThinFaceHorizontal: Float,
        fCheekPink: Float, fShortenFaceVertical: Float, fBigEye: Float
    )
    fun customFilterDestroy()
}
