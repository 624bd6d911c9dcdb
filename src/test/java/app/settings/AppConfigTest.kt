/*
 * Checks the configuration repository against the shipped resources, a tablet qualifier, the
 * Remote Config defaults, and a Resources override handed straight to RepositoryModule. The
 * component is expected to return one shared instance. Each assertion pins one derived rule, such
 * as fallback URLs, auth option rewriting or locale appending.
 */
package app.settings

import android.content.res.Resources
import app.di.RepositoryModule
import app.lib.config.R
import com.calnovo.baseapplication.initialization.presentation.view.TestCalnovoApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class AppConfigTest {
    private val app = RuntimeEnvironment.getApplication() as TestCalnovoApplication
    private val config = app.applicationComponent.provideConfigurationRepository()

    @Test
    fun readsTheShippedConfiguration() {
        // assertSame requires the very same object, not an equal one.
        assertSame(config, app.applicationComponent.provideConfigurationRepository())
        assertEquals(listOf("signin", "facebook", "signup"), config.authOptions)
        assertTrue(config.hasFacebookLogin && config.isSignUpAllowed && !config.hasGigya())
        // empty custom privacy URL falls back; a set terms-and-conditions URL wins
        assertEquals("https://www.example.com/privacy", config.privacyPolicyUrl)
        assertEquals("https://www.example.com/clean-eating/terms", config.termsUrl)
        assertTrue(config.isPdfModeEnable && config.isTextModeEnable)
        assertEquals(listOf("Page view", "Text view"), config.readingModeLabels)
        assertFalse(config.hasExploreTab)
    }

    @Test
    @Config(qualifiers = "sw600dp")
    fun tabletsReadThePdfModeOnly() {
        assertTrue(config.isPdfModeEnable)
        assertFalse(config.isTextModeEnable)
    }

    @Test
    fun remoteValuesComeFromTheDefaultsFile() {
        // The defaults are awaited first, so the review and 3-D Secure values are not read before
        // they load.
        app.awaitRemoteConfigDefaults()
        assertEquals(10, config.reviewEventCount)
        assertEquals(90, config.reviewWaitDays)
        assertFalse(config.isThreeDsEnabled)
    }

    @Test
    fun loginUrlAuthOptionsAndFallbacksFollowTheirRules() {
        Locale.setDefault(Locale.US)
        // The default locale is appended as a locale query parameter, en_US here because the
        // locale is set to US just before.
        assertEquals("https://www.example.com/account/login?locale=en_US", config.loginUrl)

        val base = app.resources
        // This Resources subclass reuses the real assets, metrics and configuration, but replaces
        // the auth options array and two strings; every other id falls through to the real
        // resources.
        val other = object : Resources(base.assets, base.displayMetrics, base.configuration) {
            override fun getStringArray(id: Int): Array<String> =
                if (id == R.array.auth_options) arrayOf("gigya", "password", "signin") else base.getStringArray(id)

            override fun getString(id: Int): String = when (id) {
                R.string.fh_login_url -> "https://login.example.com/?brand=ce"
                R.string.terms_and_conditions_url -> ""
                else -> base.getString(id)
            }
        }
        // Built straight from the module, so nothing else from the component takes part. From the
        // array given, password is dropped and a matching signup entry is appended after the
        // options. The login URL already has a query, so the locale is joined with an ampersand.
        // The empty terms URL falls back to the default terms page.
        val gigya = RepositoryModule().providesConfigurationRepository(other, null)
        assertEquals(listOf("gigya", "signin", "gigya_signup"), gigya.authOptions)
        assertTrue(gigya.hasGigya() && gigya.isSignUpAllowed)
        assertEquals("https://login.example.com/?brand=ce&locale=en_US", gigya.loginUrl)
        assertEquals("https://www.example.com/terms", gigya.termsUrl)
        // without Remote Config the review values are the built-in ones
        assertEquals(10, gigya.reviewEventCount)
    }
}
