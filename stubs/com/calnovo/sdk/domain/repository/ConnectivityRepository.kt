// Stand-in for the reader SDK's (the maker's, not to be had here) connectivity check; it asks Android's
// ConnectivityManager.
package com.calnovo.sdk.domain.repository

import android.content.Context
import android.net.ConnectivityManager

interface ConnectivityRepository {
    val isConnected: Boolean
}

class AndroidConnectivityRepository(context: Context) : ConnectivityRepository {
    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    @Suppress("DEPRECATION")
    override val isConnected: Boolean
        get() = connectivityManager.activeNetworkInfo?.isConnected == true
}
