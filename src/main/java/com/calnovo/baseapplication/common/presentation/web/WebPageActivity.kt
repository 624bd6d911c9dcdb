/*
 * Shows one page in a WebView created in code and set as the whole content, with the activity
 * title taken from the title extra; onCreate needs the url extra and fails at !! when it is
 * absent.
 */
package com.calnovo.baseapplication.common.presentation.web

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity

/**
 * Shows one web page (terms, privacy, licences, ...) under its title.
 */
class WebPageActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra(EXTRA_TITLE)
        setContentView(WebView(this).apply { loadUrl(intent.getStringExtra(EXTRA_URL)!!) })
    }

    companion object {
        const val EXTRA_TITLE = "title"
        const val EXTRA_URL = "url"

        /**
         * Sets both extras under the keys that onCreate reads.
         */
        fun intent(context: Context, title: String, url: String): Intent =
            Intent(context, WebPageActivity::class.java).putExtra(EXTRA_TITLE, title).putExtra(EXTRA_URL, url)
    }
}
