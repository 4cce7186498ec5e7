@file:JvmName("NativeMusicUtilKt")

package com.galnetra.flutter_mgc_util

/**
 * In milliseconds, the unit of MediaStore DURATION; used as an exclusive lower bound.
 */
val MUSIC_MIN_DURATION = 1000L
