package com.calnovo.baseapplication.common.presentation.home.service

/** Screens of the home activity that hear when the connection comes and goes. */
interface HomeServiceListener {
    fun onConnectionAvailable()
    fun onConnectionLost()
}
