/*
 * Reads the screen and window sizes, the system bar heights and dp-to-pixel conversions, and sets
 * system UI flags for portrait or landscape. The full display size comes from the most complete
 * API the running SDK offers. Window sizes come from getMetrics on the activity's display. Bar
 * heights are looked up by name in the framework's dimen resources, and the navigation bar height
 * is only read when isHasNavigationBar reports a bar. A null Context gives null, false or 0,
 * except in dip2px, which returns dp unchanged.
 */
package com.galnetra.magic.live.utils

import android.app.Activity
import android.content.Context
import android.graphics.Point
import android.os.Build
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager

/**
 * 获取屏幕的真实尺寸（包含刘海等区域）
 */
private fun getNotchScreenSizeCompat(context: Context?): IntArray? {
    if (context == null) return null
    val screenSize = IntArray(2)

    val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

    val display = windowManager.defaultDisplay
    // On API 14 to 16 only getSize exists. From API 17, getRealSize includes areas that getSize
    // leaves out. Older versions fall back to DisplayMetrics.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
        val point = Point()
        display.getSize(point)
        screenSize[0] = point.x
        screenSize[1] = point.y
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        val point = Point()
        display.getRealSize(point)
        screenSize[0] = point.x
        screenSize[1] = point.y
    } else {
        val metrics = DisplayMetrics()
        display.getMetrics(metrics)
        screenSize[0] = metrics.widthPixels
        screenSize[1] = metrics.heightPixels
    }
    return screenSize
}

/**
 * Index 1 holds the height in the current orientation, so it swaps with width on rotation.
 */
fun getNotchScreenHeightCompat(context: Context): Int {
    val screenSize = getNotchScreenSizeCompat(context)
    return screenSize?.get(1) ?: 0
}

private fun getWindowSize(activity: Activity): DisplayMetrics {
    val metric = DisplayMetrics()
    // getMetrics excludes system decorations, so these values can be smaller than the sizes from
    // getNotchScreenHeightCompat.
    activity.windowManager.defaultDisplay.getMetrics(metric)
    return metric
}

fun getWindowHeight(activity: Activity): Int {
    return getWindowSize(activity).heightPixels
}

fun getWindowWidth(activity: Activity): Int {
    return getWindowSize(activity).widthPixels
}

/**
 * 是否存在NavigationBar
 * @param context
 * @return
 */
private fun isHasNavigationBar(context: Context?): Boolean {
    if (context == null) return false
    var hasNavigationBar = false
    val rs = context.resources
    // An id of 0 means the resource was not found, so the flag stays false unless the property
    // below overrides it.
    val id = rs.getIdentifier("config_showNavigationBar", "bool", "android")
    if (id > 0) {
        hasNavigationBar = rs.getBoolean(id)
    }
    try {
        // SystemProperties is reached by reflection. A value of "1" forces false and "0" forces
        // true. Any other value, or a failure passed to handleException, keeps the resource
        // result.
        val systemPropertiesClass = Class.forName("android.os.SystemProperties")
        val m = systemPropertiesClass.getMethod("get", String::class.java)
        val navBarOverride = m.invoke(systemPropertiesClass, "qemu.hw.mainkeys") as String
        if (TextUtils.equals("1", navBarOverride)) {
            hasNavigationBar = false
        } else if (TextUtils.equals("0", navBarOverride)) {
            hasNavigationBar = true
        }
    } catch (e: Exception) {
        handleException(e)
    }
    return hasNavigationBar
}

/**
 * 获取NavigationBar高度
 * @param context
 * @return
 */
fun getNavigationBarHeight(context: Context?): Int {
    var navigationBarHeight = 0
    if (context != null && isHasNavigationBar(context)) {
        val rs = context.resources
        val id = rs.getIdentifier("navigation_bar_height", "dimen", "android")
        navigationBarHeight = rs.getDimensionPixelSize(id)
    }
    return navigationBarHeight
}

/**
 * 获取状态栏高度
 * @param context 可以是任何Context
 * @return
 */
fun getStatusBarHeight(context: Context?): Int {
    if (context == null) return 0
    val rs = context.resources
    val id = rs.getIdentifier("status_bar_height", "dimen", "android")
    return rs.getDimensionPixelSize(id)
}

/**
 * dp px转换
 * @param dp
 * @return
 */
fun dip2px(context: Context?, dp: Int): Int {
    // Adding 0.5 before truncation rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5 +
    // 0.5, which becomes 28.
    return if (context != null) {
        (dp * context.resources.displayMetrics.density + 0.5f).toInt()
    } else {
        dp
    }
}

/**
 * 切换屏幕横屏
 */
fun switchOrientation(activity: Activity?, isPortrait: Boolean) {
    // The flags replace the decor view's whole visibility value, so flags set elsewhere are
    // cleared. A null activity makes this do nothing.
    val vis = if (isPortrait) getPortraitFlags() else getLandscapeFlags()
    activity?.window?.decorView?.systemUiVisibility = vis
}

/**
 * 竖屏样式
 * @return
 */
private fun getPortraitFlags(): Int {
    var systemUiVisibility = 0
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        // Content is laid out behind the status and navigation bars while both stay visible.
        // LAYOUT_STABLE keeps the insets steady as the bars change.
        systemUiVisibility = systemUiVisibility or (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
    }
    return systemUiVisibility
}

/**
 * 横屏样式
 * @return
 */
private fun getLandscapeFlags(): Int {
    var systemUiVisibility = 0
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        // Landscape also hides both bars and dims the system UI that remains.
        systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LOW_PROFILE or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // From API 19, sticky immersive mode lets a swipe show the bars briefly without
            // clearing the hidden state.
            systemUiVisibility = systemUiVisibility or View.SYSTEM_UI_FLAG_IMMERSIVE or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    } else {
        // Below API 16 only these two flags are set.
        systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    }
    return systemUiVisibility
}
