// Stand-in for the Aliyun live pusher SDK's beauty filter (not served by any registry): it keeps
// its switch and parameters; with no GPU it hands each texture back unchanged.
package com.alivc.live.filter

class TaoBeautyFilter {
    private var created = false
    private var on = false
    private var params = FloatArray(7)

    fun customFilterCreate() {
        created = true
    }

    fun customFilterSwitch(on: Boolean) {
        this.on = on
    }

    fun customFilterProcess(inputTexture: Int, textureWidth: Int, textureHeight: Int, extra: Long): Int {
        return inputTexture
    }

    fun customFilterUpdateParam(
        fSkinSmooth: Float, fWhiten: Float, fWholeFacePink: Float, fThinFaceHorizontal: Float,
        fCheekPink: Float, fShortenFaceVertical: Float, fBigEye: Float
    ) {
        params = floatArrayOf(fSkinSmooth, fWhiten, fWholeFacePink, fThinFaceHorizontal, fCheekPink, fShortenFaceVertical, fBigEye)
    }

    fun customFilterDestroy() {
        created = false
    }
}
