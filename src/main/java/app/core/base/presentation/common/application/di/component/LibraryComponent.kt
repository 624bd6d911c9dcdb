/*
 * Wires the library fragment: the Builder takes the application component and a LibraryModule, and
 * inject() sets both the presenter and the push notification manager from that module.
 */
package app.core.base.presentation.common.application.di.component

import app.core.base.presentation.common.application.di.module.LibraryModule
import app.di.ApplicationComponent
import app.reader.base.core.presentation.common.di.module.FragmentModule
import com.calnovo.baseapplication.common.presentation.library.view.fragment.LibraryFragment

/**
 * Gives the library screen its presenter and notifications.
 */
class LibraryComponent private constructor(private val applicationComponent: ApplicationComponent, private val libraryModule: LibraryModule) {
    fun inject(fragment: LibraryFragment) {
        // The module builds the presenter from the application component's dependencies and calls
        // requireActivity, so the fragment must be attached.
        fragment.injectedPresenter = libraryModule.provideLibraryPresenter(applicationComponent)
        fragment.pushNotificationManager = libraryModule.providePushNotificationManager()
    }

    /**
     * applicationComponent and libraryModule must both be set before build(), or reading the unset
     * lateinit fields throws.
     */
    class Builder {
        private lateinit var applicationComponent: ApplicationComponent
        private lateinit var libraryModule: LibraryModule

        fun applicationComponent(component: ApplicationComponent) = apply { applicationComponent = component }
        fun fragmentModule(module: FragmentModule) = apply { }
        fun libraryModule(module: LibraryModule) = apply { libraryModule = module }
        fun build() = LibraryComponent(applicationComponent, libraryModule)
    }

    companion object {
        fun builder() = Builder()
    }
}
