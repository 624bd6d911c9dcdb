package com.calnovo.baseapplication.initialization.presentation.view

import android.app.Application
import app.di.ApplicationComponent
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions

open class CalnovoApplication : Application() {
    lateinit var applicationComponent: ApplicationComponent
        private set

    override fun onCreate() {
        super.onCreate()
        // No FirebaseInitProvider (library manifests are not merged): FirebaseApp is set up from
        // the google_app_id / google_api_key / project_id string resources.
        if (FirebaseApp.getApps(this).isEmpty()) {
            FirebaseApp.initializeApp(this, FirebaseOptions.fromResource(this) ?: error("google_app_id missing"))
        }
        applicationComponent = ApplicationComponent(this)
    }
}
