/*
 * Declares string constants naming three native pages and a method name.
 */
package com.galnetra.magic.live.communication

//直播页
val ACTIVITY_LIVE_CREATE = "mgc_live_page"

//视频播放页
val ACTIVITY_VIDEO_PLAY = "mgc_live_room_page"

//直播推流页
val ACTIVITY_LIVE_PUSH = "mgc_live_preview_page"


val INVOKE_METHOD_NAME = "pushToNativePage"
