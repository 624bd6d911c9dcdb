/*
 * Robolectric tests of the issues interactor, run as user 500 under a US default locale set before
 * each test. fetch collects every list that fetchIssues emits and reduces each one to issue ids,
 * so the number of lists shows whether both cached rows and the server's rows were emitted.
 * Downloads run through the component's calnovoSdk. The hidden and revoked test seeds the database
 * repository directly before fetching.
 */
package app.magazine.profile.interactor

import android.net.ConnectivityManager
import app.core.base.presentation.common.library.model.SortType
import app.library.model.DownloadStatus
import com.calnovo.baseapplication.common.data.database.model.LibraryIssueTable
import com.calnovo.baseapplication.initialization.presentation.view.TestCalnovoApplication
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class LibraryIssuesInteractorImplTest {
    private val app = RuntimeEnvironment.getApplication() as TestCalnovoApplication
    private val component = app.applicationComponent
    private val interactor = component.issuesInteractor

    @Before
    fun signIn() {
        Locale.setDefault(Locale.US)
        component.provideUserManagerRepository().setUserId(500)
    }

    /**
     * runBlocking collects the whole flow, so the result holds one id list per emission.
     */
    private fun fetch(locally: Boolean) = runBlocking { interactor.fetchIssues(locally).toList() }.map { list -> list.map { it.issueId } }

    @Test
    fun fetchEmitsCachedRowsFirstThenTheServersList() {
        val active = listOf(1001, 1301, 1002, 1101)
        // With nothing cached yet, only the server's list arrives; this fetch also stores
        // newsstand id 10 for the user.
        assertEquals(listOf(active), fetch(locally = false))
        assertEquals(10, component.provideUserManagerRepository().getCydenexId())
        // Now the cached rows come first, then the server's list.
        assertEquals(listOf(active, active), fetch(locally = false))
        assertEquals(listOf(active), fetch(locally = true))

        // With no active network, only the cached list is emitted.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        assertEquals(listOf(active), fetch(locally = false))
    }

    @Test
    fun downloadedIssuesAreCompletedWithTheirSizeInMegabytes() = runBlocking {
        fetch(locally = false)
        // get waits for the download to finish before the library is read.
        component.calnovoSdk.downloadIssue(1001, 101).get()

        val items = interactor.fetchIssues(true).toList().single()
        val downloaded = items.single { it.downloadStatus == DownloadStatus.Completed }
        assertEquals(1001, downloaded.issueId)
        // 5,767,168 / 1,048,576 = 5.5, which is kept as 5, so the size is cut down rather than
        // rounded.
        assertEquals(5L, downloaded.size) // 5,767,168 bytes
        assertTrue(items.filter { it != downloaded }.all { it.downloadStatus == DownloadStatus.NotDownloaded })

        assertEquals(DownloadStatus.Completed, interactor.getIssueItem(1001, 101)!!.downloadStatus)
        assertEquals("Summer 2026", interactor.getIssueItem(1002, 101)!!.name)
        // The same issue with another publication id is not found.
        assertNull(interactor.getIssueItem(1002, 999))
    }

    @Test
    fun sortTypeIsSavedAndReadBack() {
        // Default is returned before anything has been saved.
        assertEquals(SortType.Default, interactor.getSortTypeFilter())
        interactor.saveSortTypeFilter(SortType.ByPublication)
        assertEquals(SortType.ByPublication, interactor.getSortTypeFilter())
    }

    @Test
    fun hiddenAndRevokedIssuesAreRemovedWithTheirDownloads() = runBlocking {
        // in the device's library until the server hid 1003 and revoked 1401
        component.newsstandsDatabaseRepository.saveLibraryIssues(listOf(
            LibraryIssueTable(1003, 101, "Autumn 2026", "Clean Eating", 0, false, "2026-09-02T08:00:00Z", "2026-09-01"),
            LibraryIssueTable(1401, 104, "Seeds", "Kitchen Garden", 0, false, "2026-02-03T08:00:00Z", "2026-02-01")))
        fetch(locally = false)
        // 1003 is downloaded so that the check below can show its files were removed with it.
        component.calnovoSdk.downloadIssue(1003, 101).get()

        assertEquals(listOf(1003), interactor.updateHiddenIssues().map { it.issueId })
        assertEquals(listOf(1401), interactor.updateRevokedIssues().map { it.issueId })
        // A second call finds nothing, because the first one already removed 1003.
        assertTrue(interactor.updateHiddenIssues().isEmpty())
        assertFalse(component.calnovoSdk.getIssuesInformation().single { it.issueId == 1003 }.isFullDownloaded)
        // the archived issue stays in the store
        assertTrue(component.newsstandsDatabaseRepository.getActiveLibraryIssues().any { it.issueId == 1101 })
    }
}
