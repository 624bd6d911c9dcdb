/*
 * Reads and prunes the reader's bookmarks through CalnovoSdk, which holds them, and this class
 * keeps no state. Each call fetches the full bookmark list again, so results reflect the SDK at
 * call time. Library membership comes from the active rows of the local store.
 */
package app.magazine.profile.interactor

import app.core.base.presentation.common.library.model.BookmarkItem
import app.core.base.presentation.common.library.model.LibraryItem
import app.magazine.profile.repository.NewsstandsDatabaseRepository
import com.calnovo.sdk.CalnovoSdk
import com.calnovo.sdk.domain.model.external.Bookmark

interface BookmarksInteractor {
    suspend fun syncBookmarks()
    suspend fun getBookmarksLocally(): List<LibraryItem>
    suspend fun hasBookmarks(issueIds: List<Int>): Boolean
    suspend fun deleteBookmarksOf(issueIds: List<Int>)
    suspend fun deleteBookmarks(bookmarks: List<Bookmark>)
}

/**
 * The reader's bookmarks; syncing drops those of issues no longer in the library.
 */
class BookmarksInteractorImpl(
    private val calnovoSdk: CalnovoSdk,
    private val newsstandsDatabaseRepository: NewsstandsDatabaseRepository
) : BookmarksInteractor {

    override suspend fun syncBookmarks() {
        // The set makes each membership test below a constant-time lookup. An empty library gives
        // an empty set, so every bookmark is then deleted.
        val issueIds = newsstandsDatabaseRepository.getActiveLibraryIssues().map { it.issueId }.toSet()
        calnovoSdk.deleteBookmarks(calnovoSdk.getBookmarks().filter { it.issueId !in issueIds }.map { it.id })
    }

    override suspend fun getBookmarksLocally() = calnovoSdk.getBookmarks().map { BookmarkItem(it) }

    /**
     * False when issueIds is empty or no bookmark matches; it stops at the first match.
     */
    override suspend fun hasBookmarks(issueIds: List<Int>) = calnovoSdk.getBookmarks().any { it.issueId in issueIds }

    override suspend fun deleteBookmarksOf(issueIds: List<Int>) =
        calnovoSdk.deleteBookmarks(calnovoSdk.getBookmarks().filter { it.issueId in issueIds }.map { it.id })

    override suspend fun deleteBookmarks(bookmarks: List<Bookmark>) = calnovoSdk.deleteBookmarks(bookmarks.map { it.id })
}
