// Stand-in for the Aliyun live pusher SDK (not served by any registry): the enums its callers use.
package com.alivc.live.pusher

enum class AlivcFpsEnum { FPS_25 }

enum class AlivcQualityModeEnum { QM_FLUENCY_FIRST }

/**
 * Only 720p here; the SDK's enum has more resolutions.
 */
enum class AlivcResolutionEnum { RESOLUTION_720P }

enum class AlivcPreviewOrientationEnum { ORIENTATION_PORTRAIT, ORIENTATION_LANDSCAPE_HOME_RIGHT }

enum class AlivcLivePushCameraTypeEnum(val cameraId: Int) { CAMERA_TYPE_BACK(0), CAMERA_TYPE_FRONT(1) }

enum class SurfaceStatus { UNINITED, CREATED, CHANGED, DESTROYED, RECREATED }

/** The pusher's states, as getCurrentStatus() reports them. */
enum class AlivcLivePushStats { IDLE, INITIALIZED, PREVIEWED, PUSHED, PAUSED, DESTROYED }
