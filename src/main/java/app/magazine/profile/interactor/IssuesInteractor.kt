package app.magazine.profile.interactor

import app.core.base.presentation.common.library.model.IssueItem
import app.core.base.presentation.common.library.model.SortType
import com.calnovo.baseapplication.common.data.database.model.LibraryIssueTable
import kotlinx.coroutines.flow.Flow

/**
 * The user's library issues, their order, and the hidden and revoked ones to remove.
 */
interface IssuesInteractor {
    suspend fun fetchIssues(locally: Boolean): Flow<List<IssueItem>>
    suspend fun getIssueItem(issueId: Int, publicationId: Int): IssueItem?
    fun getSortTypeFilter(): SortType
    fun saveSortTypeFilter(sorting: SortType)
    suspend fun updateHiddenIssues(): List<LibraryIssueTable>
    suspend fun updateRevokedIssues(): List<LibraryIssueTable>
}
