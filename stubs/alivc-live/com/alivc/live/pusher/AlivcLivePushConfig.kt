// Stand-in for the Aliyun live pusher SDK (not served by any registry): the push configuration.
package com.alivc.live.pusher

import android.content.Intent

class AlivcLivePushConfig {
    var resolution = AlivcResolutionEnum.RESOLUTION_720P
    var isBeautyOn = false
    var fps = AlivcFpsEnum.FPS_25
    var qualityMode = AlivcQualityModeEnum.QM_FLUENCY_FIRST
    var cameraType = AlivcLivePushCameraTypeEnum.CAMERA_TYPE_BACK
    var isExternMainStream = false
    var previewOrientation = AlivcPreviewOrientationEnum.ORIENTATION_PORTRAIT
        private set

    fun setPreviewOrientation(orientation: AlivcPreviewOrientationEnum) {
        previewOrientation = orientation
    }

    companion object {
        var mediaProjectionPermissionResultData: Intent? = null
            private set

        fun setMediaProjectionPermissionResultData(data: Intent?) {
            mediaProjectionPermissionResultData = data
        }
    }
}
