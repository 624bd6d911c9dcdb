package app.magazine.profile.repository

import app.cydenex.base.common.domain.model.Cydenex
import com.calnovo.baseapplication.common.data.database.model.LibraryIssueTable

/**
 * The local store: the user's library rows and the current newsstand.
 */
interface NewsstandsDatabaseRepository {
    /** Rows that are neither hidden nor revoked. */
    suspend fun getActiveLibraryIssues(): List<LibraryIssueTable>
    suspend fun getLibraryIssueBy(issueId: Int, publicationId: Int): LibraryIssueTable?
    suspend fun getHiddenIssues(): List<LibraryIssueTable>
    suspend fun getRevokedIssues(): List<LibraryIssueTable>
    suspend fun deleteIssuesBy(state: Int)
    suspend fun updateIssueState(issueId: Int, state: Int)
    /** Replaces every stored row. */
    suspend fun saveLibraryIssues(issues: List<LibraryIssueTable>)
    suspend fun getCurrentCydenex(): Cydenex
}
