package com.calnovo.baseapplication.common.presentation.authentication.view.custom

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import androidx.appcompat.widget.AppCompatButton
import com.clean.eating.R
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult

/**
 * Signs in with Facebook Login; the form hears of the outcome.
 */
class FacebookAuthButton(context: Context, private val listener: AuthenticationFormView) : AppCompatButton(context) {
    private val callbackManager = CallbackManager.Factory.create()

    init {
        setText(R.string.sign_up_with_facebook)
        setOnClickListener {
            LoginManager.getInstance().logInWithReadPermissions(activity(), listOf("email"))
        }
    }

    private fun activity(): Activity {
        var current = context
        while (current !is Activity) current = (current as ContextWrapper).baseContext
        return current
    }

    /** The callback is registered as the answer comes, so a form recreated while the login was in front hears it too. */
    fun onFacebookSignInResult(requestCode: Int, resultCode: Int, data: Intent?) {
        LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(result: LoginResult) = listener.onAuthenticationSuccess()
            override fun onCancel() = Unit
            override fun onError(error: FacebookException) = listener.onAuthenticationError(error.message.orEmpty())
        })
        callbackManager.onActivityResult(requestCode, resultCode, data)
    }
}
