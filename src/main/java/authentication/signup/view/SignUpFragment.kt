/*
 * Runs the sign-up form screen: it reads the form's fields, hands them to an injected presenter,
 * and shows the presenter's answers as field errors, snackbars, a progress dialog, legal texts
 * with clickable links and a list of extra sign-in buttons. The dependency component is built in
 * onCreate, so the presenter exists before onViewCreated asks it for consent, publisher and
 * extra-option data. Launch arguments fill the source screen, e-mail and optional account-id and
 * name fields before texts and listeners are set up. Success and errors go to the host through
 * onAuthenticationFragmentInteraction or the LoginDoneListener taken in onAttach. A Facebook login
 * result that arrives before the Facebook button has been laid out is stored and delivered after
 * the first layout of the extra-options list.
 */
package authentication.signup.view

import android.app.Activity.RESULT_OK
import android.os.Bundle
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.analytics.tracker.AnalyticsTracker
import app.reader.base.ElementIds
import app.reader.base.core.domain.model.v3.TextViewRef
import app.reader.base.core.presentation.authentication.presenter.SignUpPresenter
import app.reader.base.core.presentation.authentication.view.adapter.AuthOptionsAdapter
import app.reader.base.core.presentation.common.di.component.AuthenticationComponent
import app.reader.base.core.presentation.common.di.component.GigyaAuthenticationComponent
import app.reader.base.core.presentation.common.di.module.AuthenticationModule
import app.reader.base.core.presentation.common.di.module.FragmentModule
import app.reader.base.core.presentation.common.di.module.GigyaAuthenticationModule
import app.reader.base.core.presentation.common.util.closeKeyBoard
import app.reader.base.core.presentation.common.util.getErrorFromResource
import app.reader.base.core.presentation.listener.LoginDoneListener
import app.reader.shared.ui.extensions.hide
import app.reader.shared.ui.extensions.hideProgressDialog
import app.reader.shared.ui.extensions.isVisible
import app.reader.shared.ui.extensions.makeSnackbar
import app.reader.shared.ui.extensions.setClickableSpan
import app.reader.shared.ui.extensions.show
import app.reader.shared.ui.extensions.showProgressDialog
import com.clean.eating.R
import com.facebook.CallbackManager
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.calnovo.baseapplication.common.presentation.authentication.view.custom.AuthenticationFormView
import com.calnovo.baseapplication.common.presentation.authentication.view.custom.FacebookAuthButton
import com.calnovo.baseapplication.common.presentation.authentication.view.custom.NNTextInputLayout
import com.calnovo.baseapplication.common.presentation.common.view.custom.PasswordTextInputEditText
import com.calnovo.baseapplication.common.presentation.library.view.custom.CalnovoConversionButton
import com.calnovo.baseapplication.initialization.presentation.view.CalnovoApplication
import com.calnovo.common.presentation.view.MarginItemDecoration
import com.calnovo.sdk.presentation.common.util.UIUtilsSDK
import com.calnovo.sdk.utils.StringUtils
import javax.inject.Inject

/**
 * SignUp fragment
 */
class SignUpFragment : BaseAuthenticationFragment<SignUpPresenter>(), SignUpView, AuthenticationFormView {

    /**
     * Filled by whichever component initializeInjector builds; getPresenter returns it, so it must
     * be injected before any presenter call.
     */
    @Inject
    lateinit var injectedPresenter: SignUpPresenter

    private val facebookCallbackManager = CallbackManager.Factory.create()
    /**
     * Set only when the host activity implements LoginDoneListener; otherwise it stays null and
     * onAuthenticationSuccess does nothing.
     */
    var loginDoneListener: LoginDoneListener? = null
    /**
     * Taken from the SIGN_UP_SOURCESCREEN argument; it is returned by getSourceScreen and given to
     * the extra-options adapter.
     */
    var sourceScreenString: String = ""
    /**
     * Only pre-fills the e-mail field; signUpProcess reads the address back from the field, so
     * edits made by the user win.
     */
    var email: String = ""
    /**
     * Built by addExtraSignUpOptions; setupSpecificAuthButtons asks it where the Facebook button
     * sits.
     */
    private var authOptionsAdapter: AuthOptionsAdapter? = null
    /**
     * Found only after the options list has been laid out; onActivityResult falls back to
     * pendingFacebookResult while this is null.
     */
    private var facebookAuthButton: FacebookAuthButton? = null
    /** A Facebook answer that came before the button was found, handed on once it is. */
    private var pendingFacebookResult: ((FacebookAuthButton) -> Unit)? = null

    /**
     * Pairs each of the eight TextViewRef keys with the layout id of the view it names.
     */
    override val textViewRefs: Map<TextViewRef, Int> = mapOf(
            TextViewRef.Title to R.id.sign_up_title,
            TextViewRef.Description to R.id.sign_up_description,
            TextViewRef.CreateAccountButton to R.id.create_account_button,
            TextViewRef.EmailTip to R.id.email_tip,
            TextViewRef.FirstNameTip to R.id.firstName_tip,
            TextViewRef.LastNameTip to R.id.lastName_tip,
            TextViewRef.PasswordTip to R.id.password_tip,
            TextViewRef.ConfirmPasswordTip to R.id.confirm_password_tip)

    override fun getSourceScreen(): String = sourceScreenString

    /**
     * Inject authentication component
     */
    fun initializeInjector() {
        // Without an activity no component is built and injectedPresenter stays uninitialised, so
        // a later presenter access would throw UninitializedPropertyAccessException.
        val app = activity ?: return
        // Both branches inject the same fields; they differ only in the component and module used,
        // chosen by the configuration repository.
        if (applicationComponent().configurationRepository().hasGigya()) {
            GigyaAuthenticationComponent.builder()
                    .applicationComponent((app.application as CalnovoApplication).applicationComponent)
                    .gigyaAuthenticationModule(GigyaAuthenticationModule(this))
                    .fragmentModule(FragmentModule(this))
                    .build().inject(this)
        } else {
            AuthenticationComponent.builder()
                    .applicationComponent((app.application as CalnovoApplication).applicationComponent)
                    .authenticationModule(AuthenticationModule(this))
                    .fragmentModule(FragmentModule(this))
                    .build().inject(this)
        }
    }

    override fun getPresenter(): SignUpPresenter = injectedPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection happens here rather than in onViewCreated so that the presenter is already
        // present when the view setup calls it.
        initializeInjector()
    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
            inflater.inflate(R.layout.fragment_signup, container, false).apply {
                // The screen is tracked each time a view is created, so coming back to a fragment
                // whose view was destroyed tracks it again.
                trackScreen()
            }

    fun trackScreen() {
        AnalyticsTracker.trackScreen(
                getString(R.string.an_authentication),
                getString(R.string.an_sign_up))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // These presenter requests come before the argument handling; their results come back
        // through the view callbacks further down.
        presenter.checkCurrentCydenexRequiresExplicitConsent()
        presenter.checkExistsPublisherName()
        presenter.getSignUpExtraOptions()

        // Keys are checked before reading, yet the !! calls throw if a key is present with a null
        // value.
        arguments?.let {
            if (it.containsKey("SIGN_UP_SOURCESCREEN")) {
                sourceScreenString = it.getString("SIGN_UP_SOURCESCREEN")!!
            }
            if (it.containsKey("email")) {
                email = it.getString("email")!!
            }
            if (it.containsKey("account_id")) {
                // The account id is shown but disabled, so the user cannot change it;
                // signUpProcess still sends it.
                showAccountIdField(it.getString("account_id")!!)
            }
            if (it.containsKey("namesFields")) {
                // Only the presence of the key matters, not its value; the visible name layouts
                // make signUpProcess send the names instead of null.
                showFirstLastNameFields()
            }
        }

        // Hide close button in case of tablet
        if (UIUtilsSDK.isTablet(context)) {
            view.findViewById<ImageView>(ElementIds.close_button).hide()
        }

        // Runs after the arguments are read, so setTexts can already see the e-mail passed in.
        setTexts()
        setViewListeners()
    }

    private fun setViewListeners() {
        val confirmPasswordEditText = view!!.findViewById<PasswordTextInputEditText>(ElementIds.confirm_password_field)
        // Done on the keyboard presses the create-account button, so both paths close the keyboard
        // and run signUpProcess the same way.
        confirmPasswordEditText?.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                view!!.findViewById<CalnovoConversionButton>(ElementIds.create_account_button).performClick()
            }
            // Returning false leaves the action unconsumed, so the keyboard's default handling
            // still runs.
            false
        }

        view!!.findViewById<ImageView>(ElementIds.close_button).setOnClickListener {
            activity?.closeKeyBoard(it)
            closeAuthenticationScreen()
        }

        view!!.findViewById<CalnovoConversionButton>(ElementIds.create_account_button).setOnClickListener {
            activity?.closeKeyBoard(it)
            signUpProcess()
        }
    }

    private fun setTexts() {
        // Presenter-supplied texts are applied to the view through the inherited overrideTexts.
        view?.let { overrideTexts(it,presenter.getTextsToOverride()) }

        // An empty or null e-mail leaves the field as the layout has it.
        if (!StringUtils.isEmptyOrNull(email)) {
            val emailEditText = view!!.findViewById<TextInputEditText>(ElementIds.email_field)
            emailEditText?.setText(email)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is LoginDoneListener) {
            loginDoneListener = context
        }
    }

    override fun onDestroyView() {
        // The consent check stops before super.onDestroyView, while the presenter can still reach
        // the view.
        presenter.stopConsentCheck()
        super.onDestroyView()
    }

    private fun signUpProcess() {
        // Clears the errors from the previous attempt before the presenter validates again.
        clearInputFieldsError()
        // This local email is read from the field, so the email property is not used for the
        // request.
        val email = view!!.findViewById<AppCompatEditText>(ElementIds.email_field).text.toString()
        val password = view!!.findViewById<AppCompatEditText>(ElementIds.password_field).text.toString()
        val confirmPassword = view!!.findViewById<AppCompatEditText>(ElementIds.confirm_password_field).text.toString()
        val consent = view!!.findViewById<CheckBox>(ElementIds.opt_out_marketing_checkbox).isChecked
        val accountId = view!!.findViewById<AppCompatEditText>(ElementIds.accountId_field).text.toString()
        // A hidden name layout yields null rather than "", so an absent field can be told apart
        // from an empty one.
        val firstName = if (view!!.findViewById<NNTextInputLayout>(ElementIds.firstName_tip).isVisible())
            view!!.findViewById<AppCompatEditText>(ElementIds.firstName_field).text.toString() else null
        val lastName = if (view!!.findViewById<NNTextInputLayout>(ElementIds.lastName_tip).isVisible())
            view!!.findViewById<AppCompatEditText>(ElementIds.lastName_field).text.toString() else null
        // Field errors the presenter reports come back through incorrectEmail, passwordsMismatch
        // and the other error setters below.
        presenter.signUpProcess(email, password, confirmPassword, consent, accountId, firstName, lastName)
    }

    override fun onSuccess() {
        onAuthenticationFragmentInteraction?.authenticationSuccess()
    }

    override fun onNetworkError() {
        // The retry action runs signUpProcess again, so the request is rebuilt from the fields as
        // they are at retry time.
        onAuthenticationFragmentInteraction?.networkError {
            signUpProcess()
        }
    }

    override fun onUnexpectedError() {
        onAuthenticationFragmentInteraction?.unexpectedError {
            signUpProcess()
        }
    }

    override fun onAuthenticationFailed(internalError: String, message: String) {
        // With no activity, null is passed on as the error text.
        onAuthenticationFragmentInteraction?.authenticationError(
                activity?.getErrorFromResource(internalError, message))
    }

    override fun showLoading() {
        // A safe cast: hosts that are not an AppCompatActivity get no progress dialog and no
        // exception.
        val activity = this.activity as? AppCompatActivity
        activity?.showProgressDialog()
    }

    override fun hideLoading() {
        val activity = this.activity as? AppCompatActivity
        activity?.hideProgressDialog()
    }

    override fun onAuthenticationError(errorMessage: String) {
        // The resources access needs the fragment to be attached, so an error arriving after
        // detach is dropped instead of throwing.
        if (isAdded) {
            activity?.makeSnackbar(errorMessage, Snackbar.LENGTH_LONG, resources.getInteger(R.integer.snackbar_max_lines))?.show()
        }
    }

    /**
     * This success path goes to the login listener from onAttach, while onSuccess goes to
     * onAuthenticationFragmentInteraction.
     */
    override fun onAuthenticationSuccess() {
        loginDoneListener?.onLoginDone()
    }

    override fun showLoading(isLoading: Boolean) {
        val activity = this.activity as? AppCompatActivity
        // One entry point for both states; isLoading true shows the dialog and false hides it.
        if (isLoading) activity?.showProgressDialog() else activity?.hideProgressDialog()
    }

    private fun showAccountIdField(accountId: String) {
        view!!.findViewById<NNTextInputLayout>(ElementIds.accountId_tip).show()
        view!!.findViewById<TextInputEditText>(ElementIds.accountId_field).setText(accountId)
        view!!.findViewById<TextInputEditText>(ElementIds.accountId_field).isEnabled = false
    }

    private fun showFirstLastNameFields() {
        view!!.findViewById<NNTextInputLayout>(ElementIds.firstName_tip).show()
        view!!.findViewById<NNTextInputLayout>(ElementIds.lastName_tip).show()
    }

    override fun checkConsent(consented: Boolean) {
        // The checkbox is an opt-out, so it is checked only when consented is false.
        view!!.findViewById<CheckBox>(ElementIds.opt_out_marketing_checkbox)?.isChecked = !consented
    }

    override fun incorrectEmail() {
        view!!.findViewById<NNTextInputLayout>(ElementIds.email_tip).error = getString(R.string.authentication_email_incorrect)
    }

    override fun passwordsMismatch() {
        view!!.findViewById<NNTextInputLayout>(ElementIds.confirm_password_tip).error = getString(R.string.authentication_password_mismatch)
    }

    override fun incorrectPasswordFormat() {
        view!!.findViewById<NNTextInputLayout>(ElementIds.password_tip).error = getString(R.string.authentication_password_rules_mismatch)
    }

    override fun firstNameEmpty() {
        view!!.findViewById<NNTextInputLayout>(ElementIds.firstName_tip).error = getString(R.string.obligatory_field_cannot_be_empty)
    }

    override fun lastNameEmpty() {
        view!!.findViewById<NNTextInputLayout>(ElementIds.lastName_tip).error = getString(R.string.obligatory_field_cannot_be_empty)
    }

    /**
     * Clears the same five layouts that the error setters above can mark, one clear for each
     * setter.
     */
    private fun clearInputFieldsError() {
        view!!.findViewById<NNTextInputLayout>(ElementIds.email_tip).error = null
        view!!.findViewById<NNTextInputLayout>(ElementIds.password_tip).error = null
        view!!.findViewById<NNTextInputLayout>(ElementIds.confirm_password_tip).error = null
        view!!.findViewById<NNTextInputLayout>(ElementIds.firstName_tip).error = null
        view!!.findViewById<NNTextInputLayout>(ElementIds.lastName_tip).error = null
    }

    override fun showLegalInformation(legalInformationResource: Int, optInResource: Int) {
        view!!.findViewById<TextView>(ElementIds.checkbox_description)?.let {
            // The opt-in text resource is a format string that gets the application name.
            it.text = String.format(getString(optInResource),
                    getString(R.string.application_name))
        }

        view!!.findViewById<TextView>(ElementIds.terms_of_service_button)?.let {
            it.text = String.format(getString(legalInformationResource), getString(R.string.application_name))
        }
        // Links are added only after the text is set, since setting the text again would replace
        // the spans.
        createLinks()
    }

    override fun showPublisherLegalInformation(legalInformationResource: Int, optInResource: Int) {
        view!!.findViewById<TextView>(ElementIds.checkbox_description)?.let {
            // The same layout as showLegalInformation, with the publisher name formatted in place
            // of the application name.
            it.text = String.format(getString(optInResource),
                    presenter.getPublisherName())
        }
        view!!.findViewById<TextView>(ElementIds.terms_of_service_button)?.let {
            it.text = String.format(getString(legalInformationResource), presenter.getPublisherName())
        }
        // The publisher variant adds only terms and privacy links, with no cookies link.
        createPublisherLinks()
    }

    private fun closeAuthenticationScreen() {
        onAuthenticationFragmentInteraction?.closeAuthenticationScreen()
    }

    private fun createLinks() {
        // All links are spans on the same terms view; each call gets the phrase of the text to
        // make clickable.
        view!!.findViewById<TextView>(ElementIds.terms_of_service_button).setClickableSpan(getString(R.string.sign_up_terms_of_service)) {
            val sourcePage = getString(R.string.an_sign_up)
            // Terms and privacy clicks pass the sign-up analytics screen name; the cookies click
            // passes nothing.
            presenter.openSignUpTermsOfService(sourcePage)
        }
        view!!.findViewById<TextView>(ElementIds.terms_of_service_button).setClickableSpan(getString(R.string.sign_up_privacy_policy)) {
            val sourcePage = getString(R.string.an_sign_up)
            presenter.openSignUpPrivacyPolicy(sourcePage)
        }
        view!!.findViewById<TextView>(ElementIds.terms_of_service_button).setClickableSpan(getString(R.string.sign_up_cookies)) {
            presenter.openSignUpCookies()
        }
    }

    private fun createPublisherLinks() {
        view!!.findViewById<TextView>(ElementIds.terms_of_service_button).setClickableSpan(getString(R.string.sign_up_terms_of_service)) {
            // In the publisher variant, terms open the publisher's own terms, while privacy opens
            // the same page as the standard variant.
            presenter.openSignUpPublisherTermsAndConditions()
        }
        view!!.findViewById<TextView>(ElementIds.terms_of_service_button).setClickableSpan(getString(R.string.sign_up_privacy_policy)) {
            val sourcePage = getString(R.string.an_sign_up)
            presenter.openSignUpPrivacyPolicy(sourcePage)
        }
    }

    override fun addExtraSignUpOptions(extraAuthOptions: List<Int>) {
        val optionsRecyclerView = view!!.findViewById<RecyclerView>(ElementIds.fragment_signup_form_extra_auth_options_rv)
        if (optionsRecyclerView != null) {
            // The adapter gets this fragment and the source screen read from the arguments.
            authOptionsAdapter = AuthOptionsAdapter(optionsRecyclerView.context, extraAuthOptions, this, sourceScreenString)
            optionsRecyclerView.addItemDecoration(MarginItemDecoration(optionsRecyclerView.context, R.dimen.authentication_decoration_margin))
            optionsRecyclerView.adapter = authOptionsAdapter
            optionsRecyclerView.layoutManager = LinearLayoutManager(activity)
            // findViewByPosition gives views only after children are laid out, so the button
            // lookup waits for the first global layout.
            optionsRecyclerView.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    setupSpecificAuthButtons()
                    // The listener removes itself, so the button lookup runs once per
                    // addExtraSignUpOptions call.
                    view!!.findViewById<RecyclerView>(ElementIds.fragment_signup_form_extra_auth_options_rv)?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                }
            })
        }
        // The list is shown only if it exists; a missing list leaves nothing to show.
        optionsRecyclerView?.show()
    }

    private fun setupSpecificAuthButtons() {
        // Gives -1 when there is no adapter or the Facebook type is not in it; otherwise it gives
        // that row's adapter position.
        val facebookFound = authOptionsAdapter?.getButtonPositionByType(presenter.toViewType(FACEBOOK_AUTH_TYPE)) ?: -1
        if (facebookFound != -1) {
            val optionsRecyclerView = view!!.findViewById<RecyclerView>(ElementIds.fragment_signup_form_extra_auth_options_rv)
            // Null if the row is not laid out or is not a FacebookAuthButton; the stored result
            // then stays pending.
            facebookAuthButton = optionsRecyclerView?.layoutManager?.findViewByPosition(facebookFound) as? FacebookAuthButton
            // The pending result runs once and is cleared, so the same login answer is never
            // delivered twice.
            facebookAuthButton?.let { pendingFacebookResult?.invoke(it); pendingFacebookResult = null }
        }

    }

    override fun hideExtraSignUpOptions() {
        view!!.findViewById<RecyclerView>(ElementIds.fragment_signup_form_extra_auth_options_rv)?.hide()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 64206 is the request code of the Facebook login flow
        if (RESULT_OK == resultCode && requestCode == 64206) {
            // Only RESULT_OK results carrying this request code reach the button, so cancelled or
            // failed Facebook results are dropped here.
            // A form made anew while the login was in front gets the result before its first
            // layout, so before the button is found; the layout callback then hands it on.
            val handOn = { button: FacebookAuthButton -> button.onFacebookSignInResult(requestCode, resultCode, data) }
            // With no button yet, the result is stored; a later result replaces an earlier one, so
            // only the most recent is delivered.
            facebookAuthButton?.let(handOn) ?: run { pendingFacebookResult = handOn }
        }
    }

    companion object {
        /**
         * presenter.toViewType turns this type name into the adapter's view type before the
         * position lookup.
         */
        private const val FACEBOOK_AUTH_TYPE = "facebook"
    }

}
