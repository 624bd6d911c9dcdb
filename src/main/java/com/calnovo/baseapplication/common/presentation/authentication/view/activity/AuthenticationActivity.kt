/*
 * Hosts the sign-up fragment over the whole content area and turns the form's outcomes into this
 * activity's result. A sign-in, reported either by the login listener or by the form, finishes
 * with RESULT_OK, and closing finishes with RESULT_CANCELED. Errors keep the screen open with an
 * indefinite snackbar that offers a retry action only when the form passes one.
 */
package com.calnovo.baseapplication.common.presentation.authentication.view.activity

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.reader.base.core.presentation.listener.LoginDoneListener
import app.reader.shared.ui.extensions.makeSnackbar
import authentication.signup.view.BaseAuthenticationFragment
import authentication.signup.view.SignUpFragment
import com.clean.eating.R
import com.google.android.material.snackbar.Snackbar

/**
 * Hosts the sign-up form (its arguments are this screen's extras); closes with RESULT_OK once the
 * user is signed in.
 */
class AuthenticationActivity : AppCompatActivity(), LoginDoneListener, BaseAuthenticationFragment.OnAuthenticationFragmentInteraction {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a "message" extra the default title stays.
        intent.getStringExtra("message")?.let { title = it }
        // On recreation the fragment manager restores the form, so a fresh fragment here would
        // replace it and lose its state.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, SignUpFragment().apply { arguments = intent.extras })
                .commitNow()
        }
    }

    /** What the form started from this screen (Facebook Login, request 64206) answers to the form. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every hosted fragment gets the result, not only the one that started the request.
        supportFragmentManager.fragments.forEach { it.onActivityResult(requestCode, resultCode, data) }
    }

    private fun showError(message: String, retry: (() -> Unit)?) {
        // When makeSnackbar returns null, nothing is shown.
        makeSnackbar(message, Snackbar.LENGTH_INDEFINITE, resources.getInteger(R.integer.snackbar_max_lines))?.apply {
            // Without a retry lambda the snackbar has no action and stays until it is dismissed.
            retry?.let { setAction(R.string.retry) { it() } }
        }?.show()
    }

    override fun onLoginDone() = authenticationSuccess()

    override fun authenticationSuccess() {
        setResult(RESULT_OK)
        finish()
    }

    override fun networkError(retry: () -> Unit) = showError(getString(R.string.network_error), retry)

    override fun unexpectedError(retry: () -> Unit) = showError(getString(R.string.unexpected_error), retry)

    /**
     * A null message from the form falls back to the generic unexpected-error text, with no retry.
     */
    override fun authenticationError(message: String?) = showError(message ?: getString(R.string.unexpected_error), null)

    override fun closeAuthenticationScreen() {
        setResult(RESULT_CANCELED)
        finish()
    }
}
