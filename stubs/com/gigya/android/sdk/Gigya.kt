// Stand-in for the Gigya sign-in service's SDK (a sign-in service, not rebuilt here): the one instance and its
// logout. This app holds no Gigya session, so there is nothing for logout to end.
package com.gigya.android.sdk

class Gigya private constructor() {
    fun logout() = Unit

    companion object {
        private val instance = Gigya()

        @JvmStatic
        fun getInstance() = instance
    }
}
