/*
 * A base for activities that reach the app's dependency graph through the application object and
 * expose their presenter.
 */
package com.calnovo.baseapplication.common.presentation.common.view.activity

import androidx.appcompat.app.AppCompatActivity
import app.di.ApplicationComponent
import com.calnovo.base.app.presentation.common.di.module.ActivityModule
import com.calnovo.baseapplication.initialization.presentation.view.CalnovoApplication
import com.calnovo.core.presentation.base.presenter.BasePresenter

/**
 * An activity that gets its collaborators from the application component.
 */
abstract class BaseActivity : AppCompatActivity() {
    /**
     * This is read again on each access; the cast throws ClassCastException if the application is
     * another class.
     */
    val applicationComponent: ApplicationComponent
        get() = (application as CalnovoApplication).applicationComponent

    /**
     * Each call creates a new module bound to this activity.
     */
    fun getActivityModule() = ActivityModule(this)

    abstract fun getPresenter(): BasePresenter
}
