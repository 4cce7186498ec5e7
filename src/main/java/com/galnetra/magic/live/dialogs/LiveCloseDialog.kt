/*
 * A confirmation dialog fragment with a title, a message and cancel and OK buttons, configured
 * through setters before it is shown. The setters only store values. onCreateView inflates the
 * layout once, fills it from those stored values and keeps it in mRoot. onResume centres the
 * window and sizes its width to the shorter side of the screen. Tapping either button informs the
 * single registered listener and then dismisses the dialog.
 */
package com.galnetra.magic.live.dialogs

import android.os.Bundle
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.galnetra.magic.live.R

class LiveCloseDialog : DialogFragment(), View.OnClickListener {

    /**
     * Fixed tag handed to the FragmentManager by show(manager), so every instance uses the same
     * tag.
     */
    private val TAG = "DIALOG"
    private var mTitle: String? = null
    private var mMessage: String? = null
    private var mCancelStr: String? = null
    private var mOkStr: String? = null
    private var tv_title: TextView? = null
    private var tv_message: TextView? = null
    private var tv_cancel: TextView? = null
    private var tv_ok: TextView? = null
    private var v_line: View? = null
    private var mRoot: View? = null
    /**
     * When true, the cancel button and the divider are hidden so only OK shows. It is read only
     * when the view is first built.
     */
    private var isOnlyOkShow = false
    private var mListener: OnLiveCloseClickListener? = null

    /**
     * onLiveCloseCancel fires for the cancel button and onLiveCloseClick for OK; each is called
     * before dismiss.
     */
    interface OnLiveCloseClickListener {
        fun onLiveCloseCancel()
        fun onLiveCloseClick()
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // By this point the dialog exists, so its window animation and outside-touch behaviour can
        // be set. A touch outside the dialog does not close it.
        dialog?.window?.attributes?.windowAnimations = android.R.style.Animation_Dialog
        dialog?.setCanceledOnTouchOutside(false)
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The view is kept in mRoot and reused, so later setter calls do not update an already
        // built view. On a later show it is first taken out of the previous dialog.
        if (mRoot == null) {
            mRoot = inflater.inflate(R.layout.dialog_live_close_layout, container)
            findViews()
            showView()
            setListener()
        }
        (mRoot?.parent as? ViewGroup)?.removeView(mRoot)
        return mRoot
    }

    private fun findViews() {
        tv_title = mRoot?.findViewById(R.id.tv_title)
        tv_message = mRoot?.findViewById(R.id.tv_message)
        v_line = mRoot?.findViewById(R.id.v_line)
        tv_cancel = mRoot?.findViewById(R.id.tv_cancel)
        tv_ok = mRoot?.findViewById(R.id.tv_ok)
    }

    private fun showView() {
        // Null or empty stored text keeps whatever the layout file defines.
        if (!TextUtils.isEmpty(mTitle)) {
            tv_title?.text = mTitle
        }
        if (!TextUtils.isEmpty(mMessage)) {
            tv_message?.text = mMessage
        }
        if (!TextUtils.isEmpty(mCancelStr)) {
            tv_cancel?.text = mCancelStr
        }
        if (!TextUtils.isEmpty(mOkStr)) {
            tv_ok?.text = mOkStr
        }
        // This only hides views; false leaves the layout's own visibility.
        if (isOnlyOkShow) {
            v_line?.visibility = View.GONE
            tv_cancel?.visibility = View.GONE
        }
    }

    private fun setListener() {
        tv_cancel?.setOnClickListener(this)
        tv_ok?.setOnClickListener(this)
    }

    override fun onResume() {
        super.onResume()
        dialog?.window?.setGravity(Gravity.CENTER)
        // Removing the window's default background leaves only the layout's own drawing visible.
        dialog?.window?.setBackgroundDrawable(null)
        val dm = DisplayMetrics()
        // If activity is null, dm keeps its zero fields and the width below becomes 0.
        activity?.window?.windowManager?.defaultDisplay?.getMetrics(dm)
        val p = dialog?.window?.attributes
        // Example: a 1920x1080 landscape screen gives 1080, and a 1080x1920 portrait screen also
        // gives 1080, so the width stays the same on rotation.
        if (p != null) {
            // 比较窄的一边设置为对话框宽度
            p.width = if (dm.widthPixels > dm.heightPixels) {
                dm.heightPixels
            } else {
                dm.widthPixels
            }
        }
        // Assigning the attributes back is what applies the new width to the window.
        dialog?.window?.attributes = p
    }

    private fun dip2Px(dp: Int, displayMetrics: DisplayMetrics): Int {
        return (dp * displayMetrics.density + 0.5).toInt()
    }

    override fun onClick(v: View?) {
        // Clicks from any other view are ignored.
        when (v?.id) {
            R.id.tv_cancel -> {
                mListener?.onLiveCloseCancel()
                dismiss()
            }
            R.id.tv_ok -> {
                mListener?.onLiveCloseClick()
                dismiss()
            }
        }
    }

    fun setTitle(title: String) {
        // Equal text is skipped. The value is only stored here and is read later by showView.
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
        if (!TextUtils.equals(cancel, mCancelStr)) {
            mCancelStr = cancel
        }
    }

    fun setOk(ok: String) {
        if (!TextUtils.equals(ok, mOkStr)) {
            mOkStr = ok
        }
    }

    fun setOnlyOkShow(isOnlyOkShow: Boolean) {
        this.isOnlyOkShow = isOnlyOkShow
    }


    fun show(supportFragmentManager: FragmentManager) {
        show(supportFragmentManager, TAG)
    }

    /**
     * Only one listener is held; a later call replaces it.
     */
    fun setOnLiveCloseClickListener(listener: OnLiveCloseClickListener) {
        mListener = listener
    }
}
