package com.galnetra.magic.live.utils

import android.content.Context
import android.net.ConnectivityManager

// getAPNType's answer when no network is connected
const val NO_NETWORK = -1

/**
 * The type (ConnectivityManager.TYPE_*) of the connected network, or NO_NETWORK.
 */
fun getAPNType(context: Context): Int {
    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // null when there is no default network; a network that is still connecting counts as none.
    val info = manager.activeNetworkInfo
    return if (info != null && info.isConnected) info.type else NO_NETWORK
}
