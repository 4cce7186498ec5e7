package com.galnetra.magic.push

import android.content.Context

import me.leolin.shortcutbadger.ShortcutBadger

object BadgeUtils {
    /** Sets the launcher icon badge; answers whether the launcher took it. */
    fun setCount(count: Int, context: Context?): Boolean {
        // Answers false on launchers without badge support; a count of 0 clears the badge.
        return ShortcutBadger.applyCount(context, count)
    }
}
