/*
 * Builds the configuration, resources and user repositories from injected Android objects, and
 * marks each provider @Singleton. The user store is built on top of the configuration repository
 * that this module also provides.
 */
package app.di

import android.content.ContentResolver
import android.content.SharedPreferences
import android.content.res.Resources
import app.R
import app.lib.config.domain.repository.ConfigurationRepository
import app.domain.repository.resources.ResourcesRepository
import app.domain.repository.user.UserManagerRepository
import app.resources2.ResourcesStringProvider
import app.settings.AppConfig
import app.settings2.UserSessionStore
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import javax.inject.Named
import javax.inject.Singleton

class RepositoryModule {

	@Singleton
	fun providesConfigurationRepository(
		resources: Resources,
		remoteConfig: FirebaseRemoteConfig?
	): ConfigurationRepository {
		// Defaults from R.xml.remote_config_defaults are applied through
		// FirebaseRemoteConfig.getInstance() only when a remote config is supplied. AppConfig is
		// still built when that argument is null.
		if (remoteConfig != null) FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults)
		return AppConfig(resources, remoteConfig)
	}

	@Singleton
	fun providesResourcesRepository(resources: Resources): ResourcesRepository =
		ResourcesStringProvider(resources)

	/**
	 * The store uses the preferences bound under the name calnovo_user_prefs and the singleton
	 * ConfigurationRepository.
	 */
	@Singleton
	fun providesUserManagerRepository(@Named("calnovo_user_prefs") preferences: SharedPreferences,
																						 configurationRepository: ConfigurationRepository,
																						 contentResolver: ContentResolver): UserManagerRepository =
		UserSessionStore(contentResolver, preferences, configurationRepository)
}
