/*
 * Maps the active network to the connection_type string sent with requests.
 */
package com.draratix.android.sdk.utility

import android.content.Context
import android.net.ConnectivityManager

/**
 * The connection type sent with requests as connection_type.
 */
internal object DraraTixConnection {
    @Suppress("DEPRECATION") // activeNetworkInfo is the call that also works on API 21-22
    fun getConnectionTypeForRequest(context: Context): String {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val networkInfo = connectivityManager?.activeNetworkInfo
        return when {
            // A missing service, no active network or one not yet connected all give "none"; any
            // type besides Wi-Fi, mobile and Ethernet gives "unknown".
            networkInfo == null || !networkInfo.isConnected -> "none"
            networkInfo.type == ConnectivityManager.TYPE_WIFI -> "wifi"
            networkInfo.type == ConnectivityManager.TYPE_MOBILE -> "cellular"
            networkInfo.type == ConnectivityManager.TYPE_ETHERNET -> "ethernet"
            else -> "unknown"
        }
    }
}
