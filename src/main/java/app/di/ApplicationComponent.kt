/*
 * Builds the app's object graph once from the Application and exposes it through public properties
 * and the RepositoryProvider methods. Construction starts with configuration, resources and user
 * state, moves through the API, the reader SDK and the local store, and ends with the interactors
 * built on them. Several objects are shared, so all consumers see the same SDK, store and
 * preferences. Kotlin runs property initializers top to bottom, so each one may use only
 * properties declared above it.
 */
package app.di

import android.app.Application
import android.content.Context
import app.R
import app.analytics.repository.AnalyticsRepository
import app.analytics.repository.AnalyticsRepositoryImpl
import app.analytics.tracker.LibraryTracker
import app.common.coroutines.CoroutineDispatchers
import app.cydenex.base.common.data.webservice.adapter.RetrofitAdapter
import app.cydenex.base.common.domain.repository.remote.NewsstandsApiRepository
import app.cydenex.webservice.NewsstandsRepositoryImpl
import app.data.sharing.AndroidSharingRepository
import app.magazine.profile.data.regions.FlagRegionsRepository
import app.magazine.profile.data.regions.RegionsRepository
import app.magazine.profile.interactor.AuthenticationTrackingInteractor
import app.magazine.profile.interactor.AuthenticationTrackingInteractorImpl
import app.magazine.profile.interactor.BookmarksInteractor
import app.magazine.profile.interactor.BookmarksInteractorImpl
import app.magazine.profile.interactor.CalnovoSdkInteractor
import app.magazine.profile.interactor.CalnovoSdkInteractorImpl
import app.magazine.profile.interactor.CategoryRecommendationsInteractor
import app.magazine.profile.interactor.IssuesInteractor
import app.magazine.profile.interactor.LibraryIssuesInteractorImpl
import app.magazine.profile.interactor.LibraryIssuesLoaderInteractor
import app.magazine.profile.interactor.LibraryIssuesLoaderInteractorImpl
import app.magazine.profile.interactor.MagazineProfileInteractor
import app.magazine.profile.interactor.MagazineProfileInteractorImpl
import app.magazine.profile.interactor.NewsstandsInteractor
import app.magazine.profile.interactor.NewsstandsInteractorImpl
import app.magazine.profile.interactor.PreferencesInteractor
import app.magazine.profile.interactor.PreferencesInteractorImpl
import app.magazine.profile.interactor.SettingsInteractor
import app.magazine.profile.interactor.SettingsInteractorImpl
import app.magazine.profile.interactor.UserProfileInteractor
import app.magazine.profile.interactor.UserProfileInteractorImpl
import app.magazine.profile.repository.CalnovoSdkRepository
import app.magazine.profile.repository.CalnovoSdkRepositoryImpl
import app.magazine.profile.repository.LibraryConfigurationRepositoryImpl
import app.magazine.profile.repository.NewsstandsDatabaseRepository
import app.magazine.profile.repository.NewsstandsDatabaseRepositoryImpl
import app.review.InAppReviewInteractor
import billing.BillingClient
import com.calnovo.sdk.CalnovoSdk
import com.calnovo.sdk.domain.interactor.ReaderCustomizationInteractor
import com.calnovo.sdk.domain.repository.AndroidConnectivityRepository
import com.calnovo.sdk.domain.repository.ConnectivityRepository
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import review.InAppReviewPrompt

/**
 * The application's object graph: each repository is created once, here, and handed out to the
 * screens and their components.
 */
class ApplicationComponent(val application: Application) : RepositoryProvider {
	private val repositoryModule = RepositoryModule()
	/**
	 * One preferences file serves the user repository, the cellular download setting, the library
	 * sort order and the settings. Each keeps its own keys, such as KEY_TEST_MODE or
	 * KEY_LIBRARY_SORT_TYPE, so new keys must not reuse theirs.
	 */
	private val preferences = application.getSharedPreferences("calnovo_user_prefs", Context.MODE_PRIVATE)

	/**
	 * Built before the other repositories because the user repository, reader customization,
	 * profile and sharing objects all take it.
	 */
	private val configurationRepository =
		repositoryModule.providesConfigurationRepository(application.resources, FirebaseRemoteConfig.getInstance())
	private val resourcesRepository = repositoryModule.providesResourcesRepository(application.resources)
	private val userManagerRepository = repositoryModule.providesUserManagerRepository(
		preferences, configurationRepository, application.contentResolver
	)

	/**
	 * The same base URL feeds both the Retrofit adapter and the reader SDK.
	 */
	private val apiBaseUrl = application.getString(R.string.api_base_url)

	/**
	 * The project, application and directory ids are read from integer resources once, here, at
	 * construction.
	 */
	val newsstandsApiRepository: NewsstandsApiRepository = NewsstandsRepositoryImpl(
		RetrofitAdapter(apiBaseUrl),
		application.resources.getInteger(R.integer.cydenex_project_id),
		application.resources.getInteger(R.integer.cydenex_application_id),
		application.resources.getInteger(R.integer.cydenex_directory_id)
	)

	val preferencesInteractor: PreferencesInteractor = PreferencesInteractorImpl(preferences)
	/**
	 * This is a bound function reference, not a Boolean, so the SDK can read the cellular setting
	 * whenever it calls it. A later saveDownloadUsingCellular is seen without rebuilding the SDK.
	 */
	val calnovoSdk = CalnovoSdk(application, apiBaseUrl, preferencesInteractor::getDownloadUsingCellular)
	/**
	 * One CalnovoSdk instance backs this repository, the download interactor and the bookmarks, so
	 * they share its state.
	 */
	val calnovoSdkRepository: CalnovoSdkRepository = CalnovoSdkRepositoryImpl(calnovoSdk)
	val connectivityRepository: ConnectivityRepository = AndroidConnectivityRepository(application)
	/**
	 * This is the single local store; the library loader, issues, downloads, bookmarks, newsstand,
	 * recommendations and profile objects all use this instance.
	 */
	val newsstandsDatabaseRepository: NewsstandsDatabaseRepository =
		NewsstandsDatabaseRepositoryImpl(application, newsstandsApiRepository, userManagerRepository)
	val libraryIssuesLoaderInteractor: LibraryIssuesLoaderInteractor =
		LibraryIssuesLoaderInteractorImpl(newsstandsApiRepository, newsstandsDatabaseRepository, userManagerRepository)
	val issuesInteractor: IssuesInteractor = LibraryIssuesInteractorImpl(
		libraryIssuesLoaderInteractor,
		LibraryConfigurationRepositoryImpl(preferences),
		newsstandsDatabaseRepository,
		connectivityRepository,
		calnovoSdkRepository
	)
	val calnovoSdkInteractor: CalnovoSdkInteractor =
		CalnovoSdkInteractorImpl(calnovoSdk, newsstandsDatabaseRepository, connectivityRepository)
	val bookmarksInteractor: BookmarksInteractor = BookmarksInteractorImpl(calnovoSdk, newsstandsDatabaseRepository)

	val billingClient = BillingClient()
	val coroutineDispatchers = CoroutineDispatchers()
	val analyticsRepository: AnalyticsRepository = AnalyticsRepositoryImpl(resourcesRepository)
	val libraryTracker = LibraryTracker(analyticsRepository)
	val settingsInteractor: SettingsInteractor = SettingsInteractorImpl(preferences, userManagerRepository)
	val userProfileInteractor: UserProfileInteractor = UserProfileInteractorImpl(userManagerRepository, configurationRepository)
	val newsstandsInteractor: NewsstandsInteractor = NewsstandsInteractorImpl(newsstandsDatabaseRepository)
	val authenticationTrackingInteractor: AuthenticationTrackingInteractor = AuthenticationTrackingInteractorImpl(analyticsRepository)
	val regionsRepository: RegionsRepository = FlagRegionsRepository()
	/**
	 * Both flags are read once here and passed as values, so a later configuration change does not
	 * reach this interactor.
	 */
	val readerCustomizationInteractor =
		ReaderCustomizationInteractor(configurationRepository.isPdfModeEnable, configurationRepository.isTextModeEnable)
	/**
	 * The recommendations, sharing and in-app review objects are created inline, so only this
	 * interactor holds them; the sharing repository gets the Application as its Context.
	 */
	val magazineProfileInteractor: MagazineProfileInteractor = MagazineProfileInteractorImpl(
		configurationRepository,
		CategoryRecommendationsInteractor(configurationRepository, newsstandsDatabaseRepository, newsstandsApiRepository),
		calnovoSdkRepository,
		analyticsRepository,
		resourcesRepository,
		AndroidSharingRepository(application, configurationRepository),
		newsstandsDatabaseRepository,
		newsstandsApiRepository,
		InAppReviewInteractor(userManagerRepository, InAppReviewPrompt(application)),
		coroutineDispatchers
	)

	override fun provideConfigurationRepository() = configurationRepository

	/**
	 * Returns the same instance as provideConfigurationRepository, for callers that hold the
	 * component itself rather than a RepositoryProvider.
	 */
	fun configurationRepository() = configurationRepository

	override fun provideResourcesRepository() = resourcesRepository

	override fun provideUserManagerRepository() = userManagerRepository
}
