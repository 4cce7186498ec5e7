package com.galnetra.flutter_mgc_util

import android.util.Log

/**
 * Writes the Flutter side's log lines to logcat at the level it names.
 */
object Logger {
    /**
     * Each function returns Log's result, the number of bytes written.
     */
    fun v(tag: String, msg: String) = Log.v(tag, msg)
    fun d(tag: String, msg: String) = Log.d(tag, msg)
    fun i(tag: String, msg: String) = Log.i(tag, msg)
    fun w(tag: String, msg: String) = Log.w(tag, msg)
    fun e(tag: String, msg: String) = Log.e(tag, msg)
}
