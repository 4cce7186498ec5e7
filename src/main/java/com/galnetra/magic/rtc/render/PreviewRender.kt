package com.galnetra.magic.rtc.render

import android.view.SurfaceView

/**
 * The surfaces the rtc_surface_view platform views made: the local preview, and the remote preview
 * of each user id. FlutterMagicRtcPlugin binds them to the engine's canvases.
 */
object PreviewRender {
    var localPreview: SurfaceView? = null
    /**
     * Not synchronised; holds one surface per user id.
     */
    val remotePreviewMap: MutableMap<String, SurfaceView> = HashMap()
}
