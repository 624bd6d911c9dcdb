/*
 * Robolectric tests that call the application component's newsstandsApiRepository against the test
 * application's API. They check e-mail validation and sign-up, catalogue search with sorting and
 * paging, and newsstand lookup by locale and country. They also cover library listing and
 * archiving, and that HTTP errors and refused connections arrive as CalnovoException. The failure
 * helper runs a suspending call and hands back the CalnovoErrorType it threw, so each error test
 * asserts on that type and its fields.
 */
package app.cydenex.webservice

import app.cydenex.base.common.data.webservice.model.response.ArchivedItem
import com.calnovo.baseapplication.initialization.presentation.view.TestCalnovoApplication
import com.calnovo.common.domain.exception.CalnovoErrorType
import com.calnovo.common.domain.exception.CalnovoException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NewsstandsRepositoryImplTest {
    /**
     * The cast holds only when Robolectric runs with TestCalnovoApplication as the application.
     */
    private val app = RuntimeEnvironment.getApplication() as TestCalnovoApplication
    private val api = app.applicationComponent.newsstandsApiRepository

    /**
     * fail throws when the block returns normally; the throw after it only gives the try branch
     * the Nothing type, and any exception other than CalnovoException escapes and fails the test.
     */
    private fun failure(block: suspend () -> Unit): CalnovoErrorType = try {
        runBlocking { block() }
        fail("expected a CalnovoException")
        throw AssertionError()
    } catch (e: CalnovoException) {
        e.errorType
    }

    @Test
    fun accountValidatesAndSignsUp() = runBlocking {
        assertTrue(api.validateRegisteredEmail(10, "reader@example.com").registered)
        assertFalse(api.validateRegisteredEmail(10, "new@example.com").registered)

        // Sign-ups hand out consecutive ids: the second gets the first one's id plus one.
        val withPhone = api.signUp(10, "new@example.com", "Sprouts99", "+1 555 0100", false)
        val withoutPhone = api.signUp(10, "other@example.com", "Sprouts99", null, true)
        assertEquals(withPhone.userId + 1, withoutPhone.userId)
        // E-mail lookup ignores case: NEW@ matches the address signed up as new@.
        assertTrue(api.validateRegisteredEmail(10, "NEW@example.com").registered)

        // Signing up with an address that is already taken gives HTTP 409, with the server's text
        // as the exception message.
        val taken = failure { api.signUp(10, "reader@example.com", "Sprouts99", null, false) }
        assertEquals(409, (taken as CalnovoErrorType.HttpError).code)
        assertEquals("This e-mail address is already registered", taken.message)
    }

    @Test
    fun catalogueSearchesSortsAndPages() = runBlocking {
        // "clean" names first: relevance, then name; the page limit cuts the list
        assertEquals(listOf("Clean Eating", "Clean Running"), api.searchPublications(10, 1, 2, "clean", "", "en", null).map { it.name })
        // Page 2 of size 2 is empty, so only two publications match clean.
        assertEquals(emptyList<String>(), api.searchPublications(10, 2, 2, "clean", "", "en", null).map { it.name })
        assertEquals(listOf("Kitchen Garden", "Green Kitchen"), api.searchPublications(10, 1, 10, "kitchen", "", "", null).map { it.name })
        // The last argument narrows the two kitchen matches down to publication 104.
        assertEquals(listOf(104), api.searchPublications(10, 1, 10, "kitchen", "", "", 3).map { it.id })
        assertEquals(listOf("Green smoothies", "Smoothie bowls"), api.searchStories(10, "smoothie").map { it.title })

        assertEquals(listOf("Fitness", "Gardening", "Recipes"), api.getCategories(10).map { it.name })
        assertEquals(listOf(1003, 1002), api.getPublicationIssues(10, "101", 1, 1, 2).map { it.id })
        assertEquals(4, api.getPublication(10, 101, 1, "US", "", "", "").issueCount)
        assertEquals("Clean Eating", api.getIssue(10, 1002, 1, "US", "", "", "").publicationName)
        assertEquals(listOf("Cold soups", "Smoothie bowls"), api.getIssueTocInformationList(10, 1002).articles.map { it.title })
        assertEquals(3.99, api.getProductPrice(10, 5102, "US", "", "", "").price, 0.001)
        assertEquals("USD", api.getProductPrice(10, 5102, "US", "", "", "").currencyCode)
        // Publication 102 has one restriction in CA and none in US.
        assertEquals(1, api.getCountryRestrictions(102, "CA").size)
        assertTrue(api.getCountryRestrictions(102, "US").isEmpty())
        assertEquals(1004, api.getStorefront(10).latestIssues.first().id)
        // The -name sort gives descending names, the reverse of getCategories above.
        assertEquals(listOf("Recipes", "Gardening", "Fitness"), api.getCompactList(10, "categories", 1, 10, null, "-name").data.map { it.code })
    }

    @Test
    fun newsstandsFollowTheLocaleAndCountry() = runBlocking {
        assertEquals("Clean Eating", api.getProjectConfiguration().name)
        assertEquals(3, api.getNewsstands().size)
        assertEquals(20, api.getCydenexInfo("en_GB").id)
        // unknown language: the project's default newsstand
        assertEquals("en_US", api.getCydenexAssociatedCountry("fr_FR").localeCode)
        // Country ES matches one newsstand, id 30.
        assertEquals(listOf(30), api.checkMatchCountry("ES").map { it.cydenexId })
    }

    @Test
    fun libraryListsAndArchivesTheUsersIssues() = runBlocking {
        val since = api.getLibraryIssues(10, 500, 1, "2026-05-01")
        assertEquals(listOf(1003, 1001, 1301, 1002, 1101), since.map { it.issueId })
        assertEquals(listOf(2, 0, 0, 0, 1), since.map { it.state })
        // A null user id yields an empty library.
        assertTrue(api.getLibraryIssues(10, null, 1, "").isEmpty())

        // putArchived answers with the archived ids; state 1 then marks 1001 as archived, and
        // deleteArchived returns it to 0.
        assertEquals(listOf(1001), api.putArchived(listOf(ArchivedItem(500, 1001))).map { it.id })
        assertEquals(1, api.getLibraryIssues(10, 500, 1, "").first { it.issueId == 1001 }.state)
        api.deleteArchived(listOf(ArchivedItem(500, 1001)))
        assertEquals(0, api.getLibraryIssues(10, 500, 1, "").first { it.issueId == 1001 }.state)
    }

    @Test
    fun httpErrorsAndRefusedConnectionsBecomeCalnovoExceptions() {
        val notFound = failure { api.getIssue(10, 9999, 1, "US", "", "", "") }
        // An unknown issue id answers 404.
        assertEquals(404, (notFound as CalnovoErrorType.HttpError).code)

        // Inside withApiDown, the refused connection surfaces as NetworkError rather than
        // HttpError.
        app.withApiDown {
            assertTrue(failure { api.searchPublications(10, 1, 10, "clean", "", "", null) } is CalnovoErrorType.NetworkError)
        }
    }
}
