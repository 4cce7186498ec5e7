package com.galnetra.magic.rtc.render

import android.content.Context
import android.view.SurfaceView
import android.view.View
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/**
 * Makes the rtc_surface_view platform views. Creation arguments {"userId": id} make the remote
 * preview of that user; without a user id the view is the local preview.
 */
class AndroidSurfaceViewFactory : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    override fun create(context: Context?, viewId: Int, args: Any?): PlatformView {
        // Anything but a map with a String "userId" makes the local preview.
        val userId = (args as? Map<*, *>)?.get("userId") as? String
        val surfaceView = SurfaceView(context)
        if (userId.isNullOrEmpty()) {
            // A second local view replaces the registered one.
            PreviewRender.localPreview = surfaceView
        } else {
            // A second view for the same user replaces that user's entry.
            PreviewRender.remotePreviewMap[userId] = surfaceView
        }
        return object : PlatformView {
            override fun getView(): View = surfaceView

            override fun dispose() {
                // Clears an entry only if it still holds this view, so disposing a replaced view
                // leaves its successor registered.
                if (PreviewRender.localPreview === surfaceView) PreviewRender.localPreview = null
                // An empty user id was never put in the map, so nothing is removed for it.
                if (userId != null && PreviewRender.remotePreviewMap[userId] === surfaceView) {
                    PreviewRender.remotePreviewMap.remove(userId)
                }
            }
        }
    }
}
