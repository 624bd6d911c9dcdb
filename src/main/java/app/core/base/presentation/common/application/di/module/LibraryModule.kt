package app.core.base.presentation.common.application.di.module

import app.core.base.presentation.common.application.notification.PushNotificationManager
import app.di.ApplicationComponent
import com.calnovo.baseapplication.common.presentation.library.service.SyncLibraryServiceRepository
import com.calnovo.baseapplication.common.presentation.library.view.LibraryPresenter
import com.calnovo.baseapplication.common.presentation.library.view.fragment.LibraryFragment

class LibraryModule(private val fragment: LibraryFragment) {
    fun provideLibraryPresenter(component: ApplicationComponent) = with(component) {
        val activity = fragment.requireActivity()
        LibraryPresenter(fragment, activity, calnovoSdkInteractor, bookmarksInteractor, issuesInteractor, magazineProfileInteractor,
            calnovoSdkRepository, calnovoSdk, newsstandsApiRepository, newsstandsDatabaseRepository, provideUserManagerRepository(),
            coroutineDispatchers, libraryTracker, SyncLibraryServiceRepository(activity))
    }

    fun providePushNotificationManager() = PushNotificationManager(fragment.requireContext())
}
