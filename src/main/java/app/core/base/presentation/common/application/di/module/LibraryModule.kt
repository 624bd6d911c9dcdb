/*
 * Creates the library screen's objects from its fragment: the presenter, from the application
 * component's interactors and repositories, and the push notification manager.
 */
package app.core.base.presentation.common.application.di.module

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import app.core.base.presentation.common.application.notification.PushNotificationManager
import app.di.ApplicationComponent
import com.calnovo.baseapplication.common.presentation.library.service.SyncLibraryServiceRepository
import com.calnovo.baseapplication.common.presentation.library.view.LibraryPresenter
import com.calnovo.baseapplication.common.presentation.library.view.fragment.LibraryFragment

class LibraryModule(private val fragment: LibraryFragment) {
    fun provideLibraryPresenter(component: ApplicationComponent) = with(component) {
        // requireActivity and requireContext throw unless the fragment is attached, so both
        // provide calls belong after attachment.
        val activity = fragment.requireActivity()
        // Each call builds a new presenter and registers a lifecycle observer that calls its
        // onDestroy when the fragment's lifecycle reaches ON_DESTROY.
        LibraryPresenter(fragment, activity, calnovoSdkInteractor, bookmarksInteractor, issuesInteractor, magazineProfileInteractor,
            calnovoSdkRepository, calnovoSdk, newsstandsApiRepository, newsstandsDatabaseRepository, provideUserManagerRepository(),
            coroutineDispatchers, libraryTracker, SyncLibraryServiceRepository(activity)).also { presenter ->
            fragment.lifecycle.addObserver(LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_DESTROY) presenter.onDestroy()
            })
        }
    }

    fun providePushNotificationManager() = PushNotificationManager(fragment.requireContext())
}
