/*
 * Null-tolerant Long extensions format millisecond durations, dates and byte sizes as display
 * strings, alongside small logging and file-existence helpers. Each Long formatter returns null
 * for a null receiver. The three duration formatters split the value into hours, minutes and
 * seconds by subtraction, and differ only in padding and in how they show sub-second and zero
 * parts. The JvmName wrappers expose the extensions to Java callers as plain static functions.
 */
package com.galnetra.magic.live.utils

import android.util.Log
import java.io.File
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date

/**
 * These are binary units, so each threshold is 1024 times the one below it.
 */
private const val TB_VALUE = 1024L * 1024L * 1024L * 1024L
private const val GB_VALUE = 1024L * 1024L * 1024L
private const val MB_VALUE = 1024L * 1024L
private const val KB_VALUE = 1024L
private const val TAG = "debug--->"

/**
 * 格式化毫秒的时间
 *
 * @return 按照时分秒的方式格式化为xx:xx:xx或xx:xx
 */
fun Long?.format(): String? {
    if (this == null) {
        return null
    }
    var time = this
    // Example: 3 723 000 ms splits into 1 hour, 2 minutes and 3 seconds, giving "01:02:03". Below
    // an hour the hour field is dropped, so 65 000 ms gives "01:05". Hours are not capped.
    val hours = time / (60 * 60 * 1000)
    time -= hours * 60 * 60 * 1000
    val minutes = (time / (60 * 1000))
    time -= minutes * 60 * 1000
    // Leftover milliseconds are truncated, not rounded.
    val seconds = (time / 1000)

    val durationSb = StringBuilder()

    if (hours > 0) {
        if (hours > 9) durationSb.append(hours) else durationSb.append("0$hours")
        durationSb.append(":")
    }

    if (minutes <= 0) {
        durationSb.append("00")
    } else {
        if (minutes > 9) durationSb.append(minutes) else durationSb.append("0$minutes")
    }
    durationSb.append(":")

    if (seconds <= 0) {
        durationSb.append("00")
    } else {
        if (seconds > 9) durationSb.append(seconds) else durationSb.append("0$seconds")
    }

    return durationSb.toString()
}

/**
 * 格式化毫秒, 支持0.1秒保留, 比如0.3"
 */
fun Long?.formatSupportmillisecond(): String? {
    if (this == null) {
        return null
    }
    var time = this
    val hours = time / (60 * 60 * 1000)
    time -= hours * 60 * 60 * 1000
    val minutes = (time / (60 * 1000))
    time -= minutes * 60 * 1000
    val seconds = (time / 1000)
    time -= seconds * 1000
    val subSec = time

    val durationSb = StringBuilder()

    if (hours > 0) {
        if (hours > 9) durationSb.append(hours) else durationSb.append("0$hours")
        durationSb.append(":")
    }

    // Under one minute, a value below one second shows only tenths with HALF_UP, so 250 ms gives
    // "0.3" and 0 gives "0". From one second up a "00:" minute field is added, so 5 000 ms gives
    // "00:05".
    if (minutes <= 0) {
        if (seconds <= 0) {
            val df = DecimalFormat("0.#")
            df.roundingMode = RoundingMode.HALF_UP
            durationSb.append(df.format(subSec / 1000f))
        } else {
            durationSb.append("00:")
            if (seconds > 9) durationSb.append(seconds) else durationSb.append("0$seconds")
        }
    } else {
        if (minutes > 9) durationSb.append(minutes) else durationSb.append("0$minutes")
        durationSb.append(":")

        if (seconds <= 0) {
            durationSb.append("00")
        } else {
            if (seconds > 9) durationSb.append(seconds) else durationSb.append("0$seconds")
        }
    }

    return durationSb.toString()
}

// 格式化毫秒
fun Long?.getDuration(): String? {
    if (this == null) {
        return null
    }
    var time = this
    val hours = time / (60 * 60 * 1000)
    time -= hours * 60 * 60 * 1000
    val minutes = (time / (60 * 1000))
    time -= minutes * 60 * 1000
    val seconds = (time / 1000)

    val durationSb = StringBuilder()

    if (hours > 0) {
        durationSb.append(hours).append(":")
    }

    // Minutes appear only when there is an hour or a minute. Hours are unpadded, and minutes are
    // padded only after an hour. So 3 723 000 ms gives "1:02:03", 65 000 ms gives "1:05" and 5 000
    // ms gives "05".
    if (hours > 0 || minutes > 0) {
        if (hours > 0 && minutes <= 9) durationSb.append("0")
        durationSb.append(minutes).append(":")
    }

    if (seconds <= 0) {
        durationSb.append("00")
    } else {
        if (seconds > 9) durationSb.append(seconds) else durationSb.append("0$seconds")
    }

    return durationSb.toString()
}

fun Long?.formatDate(formatStr: String = "yyyy-MM-dd HH:mm:ss"): String? {
    if (this == null) {
        return null
    }

    // A new SimpleDateFormat is built on each call, using the default locale and time zone, and a
    // malformed pattern throws IllegalArgumentException.
    val sdf = SimpleDateFormat(formatStr)
    return sdf.format(Date(this))
}

/**
 * 格式化存储大小
 */
fun Long?.formatSize(): String? {
    if (this == null) {
        return null
    }

    val size = this
    // Example: 1 536 bytes is not below 1024, so 1536/1024 = 1.5 and "###.00" prints "1.50KB".
    // Anything under 1024 prints as whole bytes, such as "512B".
    val df = DecimalFormat("###.00")
    return when {
        size < KB_VALUE -> "${size}B"
        size < MB_VALUE -> "${df.format(size / KB_VALUE.toFloat())}KB"
        size < GB_VALUE -> "${df.format(size / MB_VALUE.toFloat())}MB"
        size < TB_VALUE -> "${df.format(size / GB_VALUE.toFloat())}GB"
        else -> "${df.format(size / TB_VALUE.toFloat())}TB"
    }
}

@JvmName("formatSizeOf") fun formatSize(size: Long?) = size.formatSize()

/**
 * The exception is only logged at debug level under TAG and is never rethrown.
 */
fun Exception?.handleException() {
    if (this != null) {
        Log.d(TAG, toString())
    }
}

@JvmName("handleExceptionOf") fun handleException(e: Exception?) = e.handleException()

/**
 * 文件是否存在
 */
fun String.isFileExists(): Boolean {
    return File(this).exists()
}
