/*
 * Declares accessors for the same three repository types that the module's provider methods
 * return.
 */
package app.di

import app.lib.config.domain.repository.ConfigurationRepository
import app.domain.repository.resources.ResourcesRepository
import app.domain.repository.user.UserManagerRepository

interface RepositoryProvider {
	fun provideConfigurationRepository(): ConfigurationRepository

	fun provideResourcesRepository(): ResourcesRepository

	fun provideUserManagerRepository(): UserManagerRepository
}
