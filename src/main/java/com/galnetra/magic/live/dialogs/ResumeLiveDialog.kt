/*
 * A plain Dialog built on the same layout and the same setter scheme as LiveCloseDialog. The
 * setters store text and the OK-only flag. onCreate reads them once, when the dialog is first
 * created, so they must be called before that. onStart centres the window at full display width. A
 * button tap reports true for OK or false for cancel to one listener, then dismisses the dialog.
 */
package com.galnetra.magic.live.dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.galnetra.magic.live.R

class ResumeLiveDialog : Dialog, View.OnClickListener {
    private var mTitle: String? = null
    private var mMessage: String? = null
    private var mCancel: String? = null
    private var mOk: String? = null
    private var tv_title: TextView? = null
    private var tv_message: TextView? = null
    private var tv_cancel: TextView? = null
    private var tv_ok: TextView? = null
    private var isOnlyOkShow: Boolean = false
    private var v_line: View? = null
    private var mListener: OnDialogClickListener? = null

    /**
     * With no theme given, the dialog uses R.style.dialog.
     */
    constructor(context: Context) : this(context, R.style.dialog)
    constructor(context: Context, themeResId: Int) : super(context, themeResId)

    interface OnDialogClickListener {
        fun onDialogClick(isOk: Boolean)
    }


    /**
     * Runs once, when the dialog is first created, so setter calls after that do not change the
     * views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_live_close_layout)
        // findViews must follow setContentView, and showView and setListener need the views it
        // finds.
        findViews()
        showView()
        setListener()
    }

    private fun findViews() {
        tv_title = findViewById(R.id.tv_title)
        tv_message = findViewById(R.id.tv_message)
        tv_ok = findViewById(R.id.tv_ok)
        tv_cancel = findViewById(R.id.tv_cancel)
        v_line = findViewById(R.id.v_line)
    }

    private fun showView() {
        if (!TextUtils.isEmpty(mTitle)) {
            tv_title?.text = mTitle
        }
        if (!TextUtils.isEmpty(mMessage)) {
            tv_message?.text = mMessage
        }
        if (!TextUtils.isEmpty(mCancel)) {
            tv_cancel?.text = mCancel
        }
        if (!TextUtils.isEmpty(mOk)) {
            tv_ok?.text = mOk
        }
        // This only hides the views. The OK-only flag is read once, when the views are first set
        // up.
        if (isOnlyOkShow) {
            v_line?.visibility = View.GONE
            tv_cancel?.visibility = View.GONE
        }
    }

    private fun setListener() {
        tv_cancel?.setOnClickListener(this)
        tv_ok?.setOnClickListener(this)
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, giving the full display width, whereas LiveCloseDialog uses the
        // shorter side.
        val window = window
        window?.setGravity(Gravity.CENTER)
        val dm = DisplayMetrics()
        // The metrics come from the dialog's own window manager, so no activity is needed.
        window?.windowManager?.defaultDisplay?.getMetrics(dm)
        val p = window?.attributes
        p?.width = dm.widthPixels
        window?.attributes = p
    }

    /**
     * The listener runs before dismiss; clicks from any other view are ignored.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_cancel -> {
                mListener?.onDialogClick(false)
                dismiss()
            }
            R.id.tv_ok -> {
                mListener?.onDialogClick(true)
                dismiss()
            }
        }
    }

    /**
     * This String overload only stores text for tv_title. It does not call Dialog.setTitle, so the
     * window title is unchanged.
     */
    fun setTitle(title: String) {
        if (!TextUtils.equals(title, mTitle)) {
            mTitle = title
        }
    }

    fun setMessage(message: String) {
        if (!TextUtils.equals(mMessage, message)) {
            mMessage = message
        }
    }

    fun setCancel(cancel: String) {
        if (!TextUtils.equals(cancel, mCancel)) {
            mCancel = cancel
        }
    }

    fun setOk(ok: String) {
        if (!TextUtils.equals(ok, mOk)) {
            mOk = ok
        }
    }

    fun setOnlyOkShow(isOnlyOkShow: Boolean) {
        this.isOnlyOkShow = isOnlyOkShow
    }

    /**
     * Only one listener is held; a later call replaces it.
     */
    fun setOnDialogClickListener(listener: OnDialogClickListener) {
        mListener = listener
    }
}
