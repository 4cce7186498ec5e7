package com.galnetra.magic.live

import android.os.Environment
import java.io.File

// extras of the intent that opens LivePushActivity
const val KEY_ORIENTATION = "orientation"
const val KEY_PUSH_URL = "push_url"
const val KEY_ID = "id"
const val KEY_MEET_FLAG = "meet_flag"

// folder of the test streams (capture0.yuv, 441.pcm) read by LivePushController
val SD_ASSETS_DIR: String = Environment.getExternalStorageDirectory().absolutePath + File.separator + "alivc_resource" + File.separator
