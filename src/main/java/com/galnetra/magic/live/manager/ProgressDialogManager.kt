/*
 * Keeps one process-wide manager that creates a progress dialog on demand and shows it under a
 * fixed fragment tag. Both show calls reuse the held dialog until dismiss or release clears the
 * reference, so the next show after that builds a new dialog.
 */
package com.galnetra.magic.live.manager

import androidx.fragment.app.FragmentManager

import com.galnetra.magic.live.dialogs.ProgressDialog

class ProgressDialogManager private constructor() {

    /**
     * Null until the first show and again after release; both show methods create the dialog when
     * this is null.
     */
    private var mProgressDialog: ProgressDialog? = null

    private val DIALOG_TAG: String = "progressDialog"

    // Holder for the lazily created singleton instance
    object ProgressDialogManagerHandler {
        val sProgressDialogManager = ProgressDialogManager()
    }

    fun showProgressDialog(fragmentManager: FragmentManager, tip: String) {
        if (mProgressDialog == null) {
            mProgressDialog = ProgressDialog()
        }
        mProgressDialog!!.setTip(tip)
        mProgressDialog!!.show(fragmentManager, DIALOG_TAG)
    }

    fun showProgressDialog(fragmentManager: FragmentManager) {
        if (mProgressDialog == null) {
            mProgressDialog = ProgressDialog()
        }
        mProgressDialog!!.showDefaultTip()
        mProgressDialog!!.show(fragmentManager, DIALOG_TAG)
    }

    fun dismiss() {
        mProgressDialog?.dismiss()
        // Dropping the reference after dismissing means a later show never reuses the dismissed
        // dialog.
        release()
    }

    fun release() {
        mProgressDialog = null
    }

    companion object {
        fun getInstance(): ProgressDialogManager = ProgressDialogManagerHandler.sProgressDialogManager
    }

}
