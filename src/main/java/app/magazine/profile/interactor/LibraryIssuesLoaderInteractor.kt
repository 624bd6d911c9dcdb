package app.magazine.profile.interactor

import app.cydenex.base.common.domain.repository.remote.NewsstandsApiRepository
import app.domain.repository.user.UserManagerRepository
import app.magazine.profile.repository.NewsstandsDatabaseRepository
import com.calnovo.baseapplication.common.data.database.mapper.CydenexDatabaseConverter
import com.calnovo.baseapplication.common.data.database.model.LibraryIssueTable

interface LibraryIssuesLoaderInteractor {
    suspend fun loadLibraryIssues(): List<LibraryIssueTable>
}

/**
 * Loads the signed-in user's whole library from the API for the current newsstand, replaces the
 * stored rows with it and returns the rows that are neither hidden nor revoked.
 */
class LibraryIssuesLoaderInteractorImpl(
    private val newsstandsApiRepository: NewsstandsApiRepository,
    private val newsstandsDatabaseRepository: NewsstandsDatabaseRepository,
    private val userManagerRepository: UserManagerRepository
) : LibraryIssuesLoaderInteractor {

    override suspend fun loadLibraryIssues(): List<LibraryIssueTable> {
        val cydenex = newsstandsDatabaseRepository.getCurrentCydenex()
        val issues = newsstandsApiRepository.getLibraryIssues(cydenex.id, userManagerRepository.getUserId(), 1, "")
        newsstandsDatabaseRepository.saveLibraryIssues(CydenexDatabaseConverter.convertLibraryIssuesToTable(issues))
        userManagerRepository.updateLibraryRequestTime()
        return newsstandsDatabaseRepository.getActiveLibraryIssues()
    }
}
