/*
 * Checks UserSessionStore, the user repository from the component, by writing to and reading from
 * the SharedPreferences file it is expected to use. The cases are migrating an old login flag,
 * merging user types, the review prompt counter, and the pending purchase pair.
 */
package app.settings2

import android.content.Context
import app.domain.repository.user.UserType
import com.calnovo.baseapplication.initialization.presentation.view.TestCalnovoApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UserSessionStoreTest {
    private val app = RuntimeEnvironment.getApplication() as TestCalnovoApplication
    private val preferences = app.getSharedPreferences("calnovo_user_prefs", Context.MODE_PRIVATE)
    private val store = app.applicationComponent.provideUserManagerRepository() as UserSessionStore

    @Test
    fun legacyLoginFlagIsMigratedOnce() {
        // An old boolean flag together with a user id is expected to become the USER type: the
        // flag is removed and the type's id is stored under TYPE_USER_LOGGED. The same flag with
        // no user id yields NONE.
        preferences.edit().putBoolean("user_logged", true).putLong("user_id", 42).commit()
        assertEquals(UserType.USER, store.getUserType())
        assertFalse(preferences.contains("user_logged"))
        assertEquals(UserType.USER.id, preferences.getInt("TYPE_USER_LOGGED", -1))

        preferences.edit().clear().putBoolean("user_logged", true).commit()
        assertEquals(UserType.NONE, store.getUserType())
    }

    @Test
    fun guestAndUserMergeAndLoginFollowsTheUserId() {
        // Setting GUEST after USER is expected to combine into GUEST_AND_USER, and NONE resets it.
        // Being logged in follows only the user id, which clearSessionKeys removes.
        store.setUserType(UserType.USER)
        store.setUserType(UserType.GUEST)
        assertEquals(UserType.GUEST_AND_USER, store.getUserType())
        store.setUserType(UserType.NONE)
        assertEquals(UserType.NONE, store.getUserType())

        assertFalse(store.isUserLogged())
        store.setUserId(7)
        assertTrue(store.isUserLogged())
        assertTrue(store.clearSessionKeys())
        assertFalse(store.isUserLogged())
    }

    @Test
    fun reviewCounterWaitsTheConfiguredDaysAndEvents() {
        // The defaults give 10 events and 90 days, so nine updates are not enough and the tenth
        // makes a review due. After a reset, ten updates within the wait leave the stored counter
        // at 0.
        app.awaitRemoteConfigDefaults()
        // never shown: the wait is over, every update counts
        repeat(9) { store.updateReviewCounter() }
        assertFalse(store.shouldRequestReview())
        store.updateReviewCounter()
        assertTrue(store.shouldRequestReview())

        // shown today: the next 90 days add nothing
        store.resetReviewCounter()
        repeat(10) { store.updateReviewCounter() }
        assertFalse(store.shouldRequestReview())
        assertEquals(0, preferences.getInt("KEY_PLAY_STORE_REVIEW_COUNTER", -1))
    }

    @Test
    fun lastIssueToPurchaseIsClearedTogether() {
        // Clearing resets both halves of the pair to -1 together.
        store.setLastIssueToPurchase(3, 30)
        assertEquals(Pair(3, 30), store.getLastIssueToPurchase())
        store.clearLastIssueToPurchase()
        assertEquals(Pair(-1, -1), store.getLastIssueToPurchase())
    }
}
