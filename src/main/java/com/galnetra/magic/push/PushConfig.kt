/*
 * Holds the keys for the vendor push registration, and the folder and file name used for the
 * stored device id.
 */
package com.galnetra.magic.push

object PushConfig {
    const val MI_APP_ID = "YOUR_MI_APP_ID"
    const val MI_APP_KEY = "YOUR_MI_APP_KEY"
    const val OPPO_APP_KEY = "YOUR_OPPO_APP_KEY"
    const val OPPO_APP_SECRET = "YOUR_OPPO_APP_SECRET"
    const val EXTERNAL_STORAGE_PATH = "/xhzy/zhijian"
    const val DEVICE_ID_PATH = "android_system_service.txt"
}
