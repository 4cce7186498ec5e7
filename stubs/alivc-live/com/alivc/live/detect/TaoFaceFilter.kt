// Stand-in for the Aliyun live pusher SDK's face detector (not served by any registry): it finds no
// faces, so a frame is handed back as it came.
package com.alivc.live.detect

import android.content.Context

class TaoFaceFilter(private val context: Context?) {
    private var created = false

    fun customDetectCreate() {
        created = true
    }

    fun customDetectProcess(data: Long, width: Int, height: Int, rotation: Int, format: Int, extra: Long): Long {
        return if (created) data else 0L
    }

    fun customDetectDestroy() {
        created = false
    }
}
