package app.di

import android.app.Application
import android.content.Context
import app.R
import app.cydenex.base.common.data.webservice.adapter.RetrofitAdapter
import app.cydenex.base.common.domain.repository.remote.NewsstandsApiRepository
import app.cydenex.webservice.NewsstandsRepositoryImpl
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

/**
 * The application's object graph: each repository is created once, here, and handed out to the
 * screens and their components.
 */
class ApplicationComponent(val application: Application) : RepositoryProvider {
	private val repositoryModule = RepositoryModule()
	private val preferences = application.getSharedPreferences("calnovo_user_prefs", Context.MODE_PRIVATE)

	private val configurationRepository =
		repositoryModule.providesConfigurationRepository(application.resources, FirebaseRemoteConfig.getInstance())
	private val resourcesRepository = repositoryModule.providesResourcesRepository(application.resources)
	private val userManagerRepository = repositoryModule.providesUserManagerRepository(
		preferences, configurationRepository, application.contentResolver
	)

	val newsstandsApiRepository: NewsstandsApiRepository = NewsstandsRepositoryImpl(
		RetrofitAdapter(application.getString(R.string.api_base_url)),
		application.resources.getInteger(R.integer.cydenex_project_id),
		application.resources.getInteger(R.integer.cydenex_application_id),
		application.resources.getInteger(R.integer.cydenex_directory_id)
	)

	override fun provideConfigurationRepository() = configurationRepository

	override fun provideResourcesRepository() = resourcesRepository

	override fun provideUserManagerRepository() = userManagerRepository
}
