/*
 * Saves and reads one job id as a long in the private "live_meeting" preferences file, caching the
 * SharedPreferences handle on first use by either method.
 */
package com.galnetra.magic.live.preferences

import android.content.Context
import android.content.SharedPreferences

import androidx.core.content.edit

object PreferencesHelper {

    private var mSharedPreferences: SharedPreferences? = null

    fun saveJobId(jobId: Long, context: Context) {
        if (mSharedPreferences == null) {
            mSharedPreferences = context.getSharedPreferences("live_meeting", Context.MODE_PRIVATE) ?: return
        }
        mSharedPreferences!!.edit {
            putLong("jobId", jobId)
        }
    }

    fun getJobId(context: Context, default: Long = -1): Long {
        if (mSharedPreferences == null) {
            mSharedPreferences = context.getSharedPreferences("live_meeting", Context.MODE_PRIVATE)
        }
        // Returns default, -1 unless given, when no id has been saved yet.
        return mSharedPreferences!!.getLong("jobId", default)
    }

}
