/*
 * mTip holds the latest tip, and tv_tip holds the view once onCreateView has run. Both setters and
 * onCreateView call showTip, so whichever comes second applies the text. A null mTip shows the
 * default loading string.
 */
package com.galnetra.magic.live.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.galnetra.magic.live.R

/**
 * Loading dialog with a spinner and a tip; a tip set before or after the view is built is shown.
 */
class ProgressDialog : DialogFragment() {

    private var mTip: String? = null
    private var tv_tip: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.live_module_progress_dialog, container, false)
        tv_tip = root.findViewById(R.id.tv_progress_tip)
        // Back and outside touches do not close it; only code can dismiss it.
        isCancelable = false
        showTip()
        return root
    }

    fun setTip(tip: String) {
        mTip = tip
        showTip()
    }

    fun showDefaultTip() {
        mTip = null
        showTip()
    }

    private fun showTip() {
        val tip = mTip
        // Before the view exists tv_tip is null and nothing happens; onCreateView calls this
        // again.
        if (tip != null) tv_tip?.text = tip else tv_tip?.setText(R.string.live_module_loading_tip)
    }
}
