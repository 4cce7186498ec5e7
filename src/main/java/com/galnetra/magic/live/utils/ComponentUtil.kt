/*
 * Context extensions show toasts from text, string resources or custom views, along with a
 * network-error toast and a progress-dialog toggle. Each one returns quietly on a null context.
 * The resource and layout overloads first resolve the text or view and then delegate to the String
 * or View form, logging a failed lookup through handleException instead of throwing. Toasts are
 * created on the application context, and getDuration maps isShort to LENGTH_SHORT or LENGTH_LONG.
 */
package com.galnetra.magic.live.utils

import android.app.Application
import android.content.Context
import android.content.res.Resources
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.GravityInt
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.fragment.app.FragmentManager
import com.galnetra.magic.live.R
import com.galnetra.magic.live.manager.ProgressDialogManager
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * Returns the context itself when it is the Application, else its applicationContext, and every
 * caller here checks for null before calling it.
 */
private fun getApplicationContext(context: Context?): Context {
    return if (context !is Application) context!!.applicationContext else context
}

/**
 * toast 短时间
 */
fun Context?.toast(msg: String?, isShort: Boolean = true) {
    // Null or empty text shows nothing.
    if (this == null || TextUtils.isEmpty(msg)) {
        return
    }

    Toast.makeText(getApplicationContext(this), msg, getDuration(isShort)).show()
}


/**
 * If the resource is missing, getString throws NotFoundException, which is logged, and no toast
 * appears.
 */
fun Context?.toast(@StringRes msgRes: Int, isShort: Boolean = true) {
    if (this == null) {
        return
    }

    try {
        val msg = getString(msgRes)
        toast(msg, isShort)
    } catch (e: Resources.NotFoundException) {
        e.handleException()
    }
}

fun toast(context: Context?, msg: String?) = context.toast(msg)

fun toast(context: Context?, @StringRes msgRes: Int) = context.toast(msgRes)

@JvmName("showNetworkExceptionToastOf") fun showNetworkExceptionToast(context: Context?, t: Throwable?) = context.showNetworkExceptionToast(t)

fun Context?.showNetworkExceptionToast(t: Throwable?) {
    if (this == null || t == null) {
        return
    }
    // Only timeouts and connection or unknown-host failures get a toast, and any other Throwable
    // is ignored.
    if (t is SocketTimeoutException) {
        toast(R.string.live_module_network_exception_timeout)
    } else if (t is ConnectException || t is UnknownHostException) {
        toast(R.string.live_module_live_network_disconnection)
    }
}


/**
 * toast
 *
 */
fun Context?.toastInGravity(msg: String?, isShort: Boolean = true, @GravityInt gravity: Int, xOffset: Int = 0, yOffset: Int = 0) {
    if (this == null || TextUtils.isEmpty(msg)) {
        return
    }

    val toast = Toast.makeText(getApplicationContext(this), msg, getDuration(isShort))
    // Gravity and offsets are applied before show, and both offsets default to 0.
    toast.setGravity(gravity, xOffset, yOffset)
    toast.view
    toast.show()
}


fun Context?.toastInGravity(@StringRes msgRes: Int, isShort: Boolean = true, @GravityInt gravity: Int, xOffset: Int = 0, yOffset: Int = 0) {
    if (this == null) {
        return
    }

    try {
        val msg = getString(msgRes)
        toastInGravity(msg, isShort, gravity, xOffset, yOffset)
    } catch (e: Exception) {
        e.handleException()
    }
}

/**
 * 自定义吐司
 *
 * @param textViewId   toast界面的文本ID
 * @param isShort 是否短时间
 */
fun Context?.toastAssignView(view: View?, @IdRes textViewId: Int = 0, msg: String?, isShort: Boolean = true) {
    // The text is set only when a non-zero textViewId and a non-empty msg are both given;
    // otherwise the view keeps its own text.
    if (this == null || view == null) {
        return
    }
    //组装信息
    val toast = Toast(getApplicationContext(this))
    toast.view = view
    if (textViewId != 0) {
        if (!TextUtils.isEmpty(msg)) {
            view.findViewById<TextView>(textViewId).text = msg
        }
    }
    toast.duration = getDuration(isShort)
    toast.show()
}

/**
 * 加载界面控件
 *
 * @param textViewId   toast中的文本控件ID
 */
fun Context?.toastAssignView(@LayoutRes layoutRes: Int, @IdRes textViewId: Int = 0, msg: String?, isShort: Boolean = true) {
    if (this == null) {
        return
    }

    try {
        // The layout is inflated without a parent, so its root layout params are not applied.
        val layoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        toastAssignView(layoutInflater.inflate(layoutRes, null), textViewId, msg, isShort)
    } catch (e: Resources.NotFoundException) {
        e.handleException()
    }
}


/**
 * This overload catches any Exception from getString, wider than the NotFoundException caught by
 * the plain String-resource toast.
 */
fun Context?.toastAssignView(view: View?, @IdRes textViewId: Int = 0, @StringRes msgRes: Int, isShort: Boolean = true) {
    if (this == null) {
        return
    }

    try {
        val msg = getString(msgRes)
        toastAssignView(view, textViewId, msg, isShort)
    } catch (e: Exception) {
        e.handleException()
    }
}


fun Context?.toastAssignView(@LayoutRes layoutRes: Int, @IdRes textViewId: Int = 0, @StringRes msgRes: Int, isShort: Boolean = true) {
    if (this == null) {
        return
    }

    try {
        val layoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        toastAssignView(layoutInflater.inflate(layoutRes, null), textViewId, msgRes, isShort)
    } catch (e: Resources.NotFoundException) {
        e.handleException()
    }
}

fun Context?.toastAssignViewInGravity(view: View?, @IdRes textViewId: Int = 0, msg: String?, isShort: Boolean = true, @GravityInt gravity: Int, xOffset: Int = 0, yOffset: Int = 0) {
}

/**
 *
 * @param showOrHide if true show the progress dialog, false dismiss it
 */
private fun Context?.showProgressDialog(manager: FragmentManager, showOrHide: Boolean) {
    // The context is needed only to read the loading text when showing, yet a null context also
    // skips the dismiss.
    if (this == null) {
        return
    }
    if (showOrHide) {
        ProgressDialogManager.getInstance().showProgressDialog(manager, getString(R.string.live_module_loading_tip))
    } else {
        ProgressDialogManager.getInstance().dismiss()
    }
}


/**
 * Any false isShort gives LENGTH_LONG, so the default true gives LENGTH_SHORT.
 */
private fun getDuration(isShort: Boolean): Int = if (!isShort) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
