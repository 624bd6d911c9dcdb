/*
 * Runs the sign-up form: it checks the fields on the calling thread, then on the io dispatcher
 * gets the current newsstand from the database repository and signs up through the API. Back on
 * main, it stores the new user in the session and reports to the view. A separate job sets the
 * marketing checkbox from the newsstand's consent rule and can be cancelled when the form goes
 * away. The rest reads configuration to choose legal texts and extra sign-in options and opens
 * legal pages in WebPageActivity.
 */
package app.reader.base.core.presentation.authentication.presenter

import android.app.Activity
import app.common.coroutines.CoroutineDispatchers
import app.cydenex.base.common.domain.repository.remote.NewsstandsApiRepository
import app.domain.repository.user.UserManagerRepository
import app.domain.repository.user.UserType
import app.lib.config.domain.repository.ConfigurationRepository
import app.magazine.profile.interactor.SettingsInteractor
import app.magazine.profile.repository.NewsstandsDatabaseRepository
import app.reader.base.core.domain.model.v3.TextViewRef
import app.reader.base.core.presentation.authentication.view.adapter.AuthOptionsAdapter
import authentication.signup.view.SignUpView
import com.calnovo.baseapplication.common.presentation.web.WebPageActivity
import com.calnovo.common.domain.exception.CalnovoErrorType
import com.calnovo.common.domain.exception.CalnovoException
import com.calnovo.core.presentation.base.presenter.BasePresenter
import com.clean.eating.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException

/**
 * Creates an account on the current newsstand and signs the user in.
 */
class SignUpPresenter(
    private val view: SignUpView,
    private val activity: Activity,
    private val configurationRepository: ConfigurationRepository,
    private val newsstandsDatabaseRepository: NewsstandsDatabaseRepository,
    private val newsstandsApiRepository: NewsstandsApiRepository,
    private val userManagerRepository: UserManagerRepository,
    private val settingsInteractor: SettingsInteractor,
    private val coroutineDispatchers: CoroutineDispatchers
) : BasePresenter {

    /**
     * Each call starts a fresh scope on the main dispatcher, tied to no lifecycle; only the
     * consent job is kept, so it can be cancelled.
     */
    private fun launch(block: suspend CoroutineScope.() -> Unit) = CoroutineScope(coroutineDispatchers.main()).launch(block = block)

    private var consentCheck: Job? = null

    /** Marketing starts consented only where the newsstand asks no explicit consent and the app sends such e-mails. */
    fun checkCurrentCydenexRequiresExplicitConsent() = launch {
        // A CalnovoException counts as requiring explicit consent, so the box starts unchecked
        // when the newsstand cannot be loaded.
        val explicit = try {
            withContext(coroutineDispatchers.io()) { newsstandsDatabaseRepository.getCurrentCydenex() }.requiresExplicitConsent
        } catch (e: CalnovoException) {
            true
        }
        // Explicit false and marketing allowed gives checkConsent(true); if either condition
        // fails, the result is false.
        view.checkConsent(!explicit && configurationRepository.allowsMarketingEmails)
    }.also { consentCheck = it }

    /** The form's view is gone: its consent check tells it nothing. */
    fun stopConsentCheck() {
        consentCheck?.cancel()
    }

    /**
     * An empty name becomes null, which checkExistsPublisherName uses to choose the plain legal
     * texts.
     */
    fun getPublisherName(): String? = configurationRepository.publisherName.ifEmpty { null }

    fun checkExistsPublisherName() = if (getPublisherName() != null) {
        view.showPublisherLegalInformation(R.string.sign_up_publisher_legal_information, R.string.sign_up_publisher_opt_in)
    } else {
        view.showLegalInformation(R.string.sign_up_legal_information, R.string.sign_up_opt_in)
    }

    /**
     * Only facebook has its own view type; other names map to NONE, and getSignUpExtraOptions
     * filters them out.
     */
    fun toViewType(type: String) = if (type == "facebook") AuthOptionsAdapter.FACEBOOK else AuthOptionsAdapter.NONE

    fun getSignUpExtraOptions() {
        val options = configurationRepository.authOptions.map { toViewType(it) }.filter { it != AuthOptionsAdapter.NONE }
        if (options.isEmpty()) view.hideExtraSignUpOptions() else view.addExtraSignUpOptions(options)
    }

    /** No text of the form is overridden by the configuration. */
    fun getTextsToOverride(): Map<TextViewRef, String> = emptyMap()

    fun signUpProcess(email: String, password: String, confirmPassword: String, consent: Boolean, accountId: String,
                      firstName: String?, lastName: String?) {
        // All checks run before returning, so every wrong field is flagged at once; false.also
        // clears valid after telling the view.
        var valid = true
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) valid = false.also { view.incorrectEmail() }
        // At least 8 characters with a letter and a digit: abcdefg1 passes, while abcdefgh and
        // abc1 fail.
        if (password.length < 8 || !password.any { it.isLetter() } || !password.any { it.isDigit() }) {
            valid = false.also { view.incorrectPasswordFormat() }
        }
        if (password != confirmPassword) valid = false.also { view.passwordsMismatch() }
        // A null name means the field is absent and is not checked; only a blank name that was
        // given fails.
        if (firstName?.isBlank() == true) valid = false.also { view.firstNameEmpty() }
        if (lastName?.isBlank() == true) valid = false.also { view.lastNameEmpty() }
        if (!valid) return

        view.showLoading()
        launch {
            try {
                val user = withContext(coroutineDispatchers.io()) {
                    val cydenex = newsstandsDatabaseRepository.getCurrentCydenex()
                    // the checkbox is an opt-out: marketing e-mails only when it is not checked
                    newsstandsApiRepository.signUp(cydenex.id, email, password, null, !consent)
                }
                // The session is written on main after the API call returns; a failure above
                // leaves it untouched.
                userManagerRepository.setUserId(user.userId)
                userManagerRepository.setUserType(UserType.USER)
                userManagerRepository.setAnalyticsSignInType(activity.getString(R.string.an_sign_up))
                settingsInteractor.saveEmail(user.email)
                view.hideLoading()
                view.onSuccess()
            } catch (e: CalnovoException) {
                view.hideLoading()
                // HTTP errors pass their code and message (empty when null); network errors and
                // IOException both show the network error.
                when (val type = e.errorType) {
                    is CalnovoErrorType.HttpError -> view.onAuthenticationFailed(type.code.toString(), type.message.orEmpty())
                    is CalnovoErrorType.NetworkError -> view.onNetworkError()
                    else -> view.onUnexpectedError()
                }
            } catch (e: IOException) {
                view.hideLoading()
                view.onNetworkError()
            }
        }
    }

    private fun openPage(titleResId: Int, url: String) =
        activity.startActivity(WebPageActivity.intent(activity, activity.getString(titleResId), url))

    fun openSignUpTermsOfService(sourcePage: String) = openPage(R.string.sign_up_terms_of_service, configurationRepository.termsUrl)

    fun openSignUpPrivacyPolicy(sourcePage: String) = openPage(R.string.sign_up_privacy_policy, configurationRepository.privacyPolicyUrl)

    /**
     * Unlike the other pages, the cookies URL comes from a string resource rather than
     * configuration.
     */
    fun openSignUpCookies() = openPage(R.string.sign_up_cookies, activity.getString(R.string.cookies_policy_url))

    fun openSignUpPublisherTermsAndConditions() =
        openPage(R.string.sign_up_terms_of_service, configurationRepository.termsAndConditionsUrl)
}
