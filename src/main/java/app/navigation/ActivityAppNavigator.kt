/*
 * Turns AppNavigator calls into activity starts from the host. Web pages share one helper that
 * opens WebPageActivity with a title and URL. Sign-in, payment and profile sub-screens start for a
 * result under this file's request codes, while restore and store picking report through toasts
 * and a dialog. The application component supplies configuration, billing, the newsstand API,
 * dispatchers and the user manager. Picking a store writes the session's newsstand id and locale,
 * then calls onStoreChanged so the host can reload.
 */
package app.navigation

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.di.ApplicationComponent
import app.profile.view.ProfileActivity
import app.profile.view.navigation.ProfileDestination
import com.calnovo.baseapplication.common.presentation.authentication.view.activity.AuthenticationActivity
import com.calnovo.baseapplication.common.presentation.profile.view.activity.PaymentSummaryActivity
import com.calnovo.baseapplication.common.presentation.web.WebPageActivity
import com.clean.eating.R
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException

/**
 * Starts the screens from the given activity; pages open in the web-page screen. onStoreChanged
 * runs once the user picked another newsstand.
 */
class ActivityAppNavigator(
    private val host: AppCompatActivity,
    private val component: ApplicationComponent,
    private val onStoreChanged: () -> Unit
) : ActivityScreenCloser(host), AppNavigator {

    private fun page(title: String, url: String) = host.startActivity(WebPageActivity.intent(host, title, url))

    override fun navigateToTermsOfService(titleResId: Int, url: String) = page(host.getString(titleResId), url)

    override fun navigateToPrivacyPolicy(titleResId: Int, url: String) = page(host.getString(titleResId), url)

    /**
     * Opens a page bundled in the app's assets rather than a remote URL.
     */
    override fun navigateToThirdPartyLibraries() =
        page(host.getString(R.string.profile_about_third_party_libraries), "file:///android_asset/licenses.html")

    /**
     * Unlike terms and privacy, both the title and the URL come as string resource ids.
     */
    override fun navigateToCCPA(titleResId: Int, urlResId: Int) = page(host.getString(titleResId), host.getString(urlResId))

    override fun navigateToDoNotSellMyData(titleResId: Int, urlResId: Int) = page(host.getString(titleResId), host.getString(urlResId))

    override fun navigateToChangePassword() =
        page(host.getString(R.string.profile_account_changepassword), component.configurationRepository().loginUrl)

    /**
     * The result comes back to the host's onActivityResult under SIGN_IN_REQUEST.
     */
    override fun navigateToSignInForResult(message: String, source: String) = host.startActivityForResult(
        Intent(host, AuthenticationActivity::class.java).putExtra("message", message).putExtra("SIGN_UP_SOURCESCREEN", source),
        SIGN_IN_REQUEST)

    override fun navigateToPaymentSummary(source: String) = host.startActivityForResult(
        Intent(host, PaymentSummaryActivity::class.java).putExtra("EXTRA_PARAM_PAYMENT_SOURCE_SCREEN", source), PAYMENT_REQUEST)

    /** The billing service's answer, shown to the user; when it cannot be reached, the network error. */
    override fun navigateToRestorePurchases() {
        // restorePurchases runs on the calling thread; only IOException is caught, which shows the
        // network error and returns before any result toast.
        val restored = try {
            component.billingClient.restorePurchases()
        } catch (e: IOException) {
            Toast.makeText(host, R.string.network_error, Toast.LENGTH_LONG).show()
            return
        }
        // The count is both the plural quantity and the format argument, so 3 restored purchases
        // pick the plural form for 3 and show 3; an empty list picks the nothing-to-restore text.
        val message = if (restored.isEmpty()) host.getString(R.string.profile_nothing_to_restore)
        else host.resources.getQuantityString(R.plurals.profile_purchases_restored, restored.size, restored.size)
        Toast.makeText(host, message, Toast.LENGTH_LONG).show()
    }

    /** The API's newsstands; the one picked becomes the session's. */
    override fun navigateToInternationalStore() {
        // Runs in the host's lifecycle scope, so the fetch and the dialog are cancelled if the
        // activity is destroyed; the list loads on the io dispatcher, and any Exception shows the
        // network error.
        host.lifecycleScope.launch {
            val newsstands = try {
                withContext(component.coroutineDispatchers.io()) { component.newsstandsApiRepository.getNewsstands() }
            } catch (e: Exception) {
                Toast.makeText(host, R.string.network_error, Toast.LENGTH_LONG).show()
                return@launch
            }
            AlertDialog.Builder(host)
                .setTitle(R.string.profile_store)
                .setItems(newsstands.map { it.name }.toTypedArray()) { _, which ->
                    val user = component.provideUserManagerRepository()
                    // Id and locale code are written together, the same pair getCurrentCydenex
                    // keeps, before the host reloads.
                    user.setCydenexId(newsstands[which].id)
                    user.setCydenexLocaleCode(newsstands[which].localeCode)
                    onStoreChanged()
                }
                .show()
        }
    }

    override fun navigateToProfileScreen(title: String, destination: ProfileDestination) =
        host.startActivityForResult(ProfileActivity.intent(host, title, destination), PROFILE_REQUEST)

    /**
     * ProfileActivity's onActivityResult checks only the result code, so nothing there tells these
     * three codes apart.
     */
    companion object {
        const val SIGN_IN_REQUEST = 1001
        const val PAYMENT_REQUEST = 1004
        const val PROFILE_REQUEST = 1005
    }
}
