/*
 * Drives the sign-up form inside AuthenticationActivity against the test API. A valid form
 * registers and finishes with RESULT_OK, invalid fields show their errors, a network failure
 * offers a retry, and arguments prefill fields. The controller field holds the last launched
 * activity so tests can recreate it or step it through its lifecycle by hand. registered() asks
 * the API repository whether an address exists, which is how the tests confirm whether a
 * submission reached the server.
 */
package authentication.signup.view

import android.app.Activity
import android.content.Intent
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.os.Bundle
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.calnovo.baseapplication.common.presentation.authentication.view.activity.AuthenticationActivity
import com.calnovo.baseapplication.common.presentation.authentication.view.custom.FacebookAuthButton
import com.calnovo.baseapplication.common.presentation.authentication.view.custom.NNTextInputLayout
import com.calnovo.baseapplication.common.presentation.web.WebPageActivity
import com.calnovo.baseapplication.initialization.presentation.view.TestCalnovoApplication
import com.calnovo.baseapplication.initialization.presentation.view.TestCalnovoApplication.Companion.waitFor
import com.clean.eating.R
import com.facebook.CustomTabActivity
import com.facebook.CustomTabMainActivity
import com.facebook.FacebookActivity
import com.facebook.internal.FacebookInitProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SignUpFragmentTest {
    private val app = RuntimeEnvironment.getApplication() as TestCalnovoApplication
    private val api = app.applicationComponent.newsstandsApiRepository

    @Before
    fun locale() = Locale.setDefault(Locale.US)

    private lateinit var controller: ActivityController<AuthenticationActivity>

    /**
     * Arguments travel as intent extras and are expected to reach the form from there.
     */
    private fun launch(arguments: Bundle = Bundle()): Activity {
        val intent = Intent(app, AuthenticationActivity::class.java).putExtras(arguments)
        controller = Robolectric.buildActivity(AuthenticationActivity::class.java, intent).setup()
        return controller.get()
    }

    /**
     * The caller is set on the shadow before setup runs create, so getCallingActivity already
     * returns it while the activity starts and its result has a recipient.
     */
    private fun <T : Activity> startedForResult(controller: ActivityController<T>, caller: Activity) = controller.apply {
        shadowOf(get()).setCallingActivity(caller.componentName)
        setup()
    }

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun Activity.error(id: Int) = findViewById<NNTextInputLayout>(id).error?.toString()
    /**
     * The snackbar text is looked up by the Material library's id and reads null while no snackbar
     * is shown.
     */
    private fun Activity.snackbar() = findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

    /**
     * confirm defaults to the password, so a plain call submits matching passwords.
     */
    private fun Activity.submit(email: String, password: String, confirm: String = password) {
        type(R.id.email_field, email)
        type(R.id.password_field, password)
        type(R.id.confirm_password_field, confirm)
        findViewById<View>(R.id.create_account_button).performClick()
    }

    /**
     * runBlocking waits on the suspending repository call; only its registered flag is read.
     */
    private fun registered(email: String) = runBlocking { api.validateRegisteredEmail(10, email).registered }

    @Test
    fun aValidFormCreatesTheAccountAndSignsTheUserIn() {
        val activity = launch()
        // The consent text loads asynchronously, so the box is checked only once that text is
        // filled.
        waitFor { activity.findViewById<TextView>(R.id.checkbox_description).text.isNotEmpty() }
        // the US newsstand asks no explicit consent: the opt-out box starts unchecked
        waitFor { !activity.findViewById<CheckBox>(R.id.opt_out_marketing_checkbox).isChecked }

        activity.submit("new.reader@example.com", "Sprouts99")
        waitFor { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(app.applicationComponent.provideUserManagerRepository().isUserLogged())
        assertTrue(registered("new.reader@example.com"))
    }

    @Test
    fun aFormGoneBeforeItsConsentCheckAnswersHearsNothing() {
        Locale.setDefault(Locale.UK)
        // the newsstand store is kept busy, so the check waits until the form has been made anew
        val store = (app.applicationComponent.newsstandsDatabaseRepository as SQLiteOpenHelper).writableDatabase
        // beginTransaction holds the database until endTransaction, so the check started by the
        // first form is expected to answer only after recreate, when that form no longer exists.
        store.beginTransaction()
        launch()
        val recreated = controller.recreate().get()
        store.endTransaction()
        // the UK newsstand asks explicit consent: the new form's own check sets the opt-out box
        waitFor { recreated.findViewById<CheckBox>(R.id.opt_out_marketing_checkbox).isChecked }
    }

    @Test
    fun invalidFieldsShowTheirErrorsAndServerErrorsAreShown() {
        // With namesFields set, a first name of one space is expected to count as empty, while the
        // last name passes.
        val activity = launch(Bundle().apply { putString("namesFields", "") })
        activity.type(R.id.firstName_field, " ")
        activity.type(R.id.lastName_field, "Green")
        activity.submit("not-an-address", "short", "other")
        assertEquals(activity.getString(R.string.authentication_email_incorrect), activity.error(R.id.email_tip))
        assertEquals(activity.getString(R.string.authentication_password_rules_mismatch), activity.error(R.id.password_tip))
        assertEquals(activity.getString(R.string.authentication_password_mismatch), activity.error(R.id.confirm_password_tip))
        assertEquals(activity.getString(R.string.obligatory_field_cannot_be_empty), activity.error(R.id.firstName_tip))
        assertNull(activity.error(R.id.lastName_tip))
        // Invalid values never reach the server, so the malformed address stays unregistered.
        assertFalse(registered("not-an-address"))

        activity.type(R.id.firstName_field, "Ada")
        // The API answers an already registered address with an error that is shown in a snackbar,
        // and the screen stays open.
        activity.submit("reader@example.com", "Sprouts99")
        waitFor { activity.snackbar() == "This e-mail address is already registered" }
        assertFalse(activity.isFinishing)

        // a form told that loading is over takes its progress dialog away
        val form = (activity as AuthenticationActivity).supportFragmentManager.fragments.filterIsInstance<SignUpFragment>().single()
        // showLoading(true) shows the progress dialog, and showLoading(false) is expected to
        // dismiss that same dialog.
        form.showLoading(true)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        form.showLoading(false)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun aRefusedConnectionOffersRetry() {
        val activity = launch()
        // The submit fails inside withApiDown. The snackbar's action is clicked only after the
        // block, when the API is back, and the retry is expected to register the address and
        // finish.
        app.withApiDown {
            activity.submit("retry@example.com", "Sprouts99")
            waitFor { activity.snackbar() == activity.getString(R.string.network_error) }
        }
        activity.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        waitFor { activity.isFinishing }
        assertTrue(registered("retry@example.com"))
    }

    @Test
    fun argumentsPrefillTheFormAndTheLegalLinksOpenTheirPages() {
        val activity = launch(Bundle().apply {
            putString("email", "known@example.com")
            putString("account_id", "CE-1234")
        })
        assertEquals("known@example.com", activity.findViewById<EditText>(R.id.email_field).text.toString())
        val accountId = activity.findViewById<EditText>(R.id.accountId_field)
        assertEquals("CE-1234", accountId.text.toString())
        // A prefilled account id is locked: the field is disabled while its tip is shown.
        assertFalse(accountId.isEnabled)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.accountId_tip).visibility)

        val legal = activity.findViewById<TextView>(R.id.terms_of_service_button)
        // Each clickable span in the legal text is clicked in order and the URL it starts is
        // collected; terms, privacy and cookies are expected in that order.
        val urls = (legal.text as Spanned).let { text -> text.getSpans(0, text.length, ClickableSpan::class.java) }.map { span ->
            span.onClick(legal)
            shadowOf(activity).nextStartedActivity.getStringExtra(WebPageActivity.EXTRA_URL)
        }
        assertEquals(listOf("https://www.example.com/clean-eating/terms", "https://www.example.com/privacy",
            "https://www.example.com/cookies"), urls)

        val options = activity.findViewById<RecyclerView>(R.id.fragment_signup_form_extra_auth_options_rv)
        // Measuring with unspecified specs and then laying out binds the single extra auth option,
        // which is expected to be the Facebook button.
        options.measure(0, 0)
        options.layout(0, 0, 1080, 600)
        assertEquals(1, options.adapter!!.itemCount)
        assertTrue(options.getChildAt(0) is FacebookAuthButton)

        // Facebook Login's answer reaches the form, as it is and made anew meanwhile: here the browser comes back with an error
        Robolectric.setupContentProvider(FacebookInitProvider::class.java)
        options.getChildAt(0).performClick()
        val login = shadowOf(activity).nextStartedActivityForResult
        // The button is expected to start Facebook login for result with request code 64206.
        assertEquals(64206, login.requestCode)
        val facebook = startedForResult(Robolectric.buildActivity(FacebookActivity::class.java, login.intent), activity).get()
        val customTab = shadowOf(facebook).nextStartedActivityForResult
        val browser = startedForResult(Robolectric.buildActivity(CustomTabMainActivity::class.java, customTab.intent), facebook)
        // The state parameter from the opened browser URL is sent back in the redirect, so the SDK
        // treats the error as the answer to its own request.
        val state = Uri.parse(shadowOf(browser.get()).nextStartedActivity.dataString).getQueryParameter("state")
        // newIntent hands the redirect to the custom tab activity as a browser would. Its result
        // then goes to FacebookActivity, whose result intent is the answer given to the form.
        browser.newIntent(Intent(CustomTabActivity.CUSTOM_TAB_REDIRECT_ACTION).putExtra(CustomTabMainActivity.EXTRA_URL,
            "fbconnect://cct.com.clean.eating?error=server_error&error_message=Facebook+cannot+be+reached&state=" + Uri.encode(state)))
        shadowOf(facebook).receiveResult(customTab.intent, shadowOf(browser.get()).resultCode, shadowOf(browser.get()).resultIntent)
        val answer = shadowOf(facebook).resultIntent
        shadowOf(activity).callOnActivityResult(login.requestCode, shadowOf(facebook).resultCode, answer)
        waitFor { activity.snackbar()?.contains("errorMessage: Facebook cannot be reached") == true }
        // Android's order for a screen made anew: the answer comes before resume, so before the first layout
        val saved = Bundle()
        // State is saved before destroy and replayed into a fresh controller, and the answer is
        // delivered between postCreate and resume.
        controller.pause().stop().saveInstanceState(saved).destroy()
        val recreated = Robolectric.buildActivity(AuthenticationActivity::class.java, activity.intent)
            .create(saved).start().restoreInstanceState(saved).postCreate(saved)
        shadowOf(recreated.get()).callOnActivityResult(login.requestCode, shadowOf(facebook).resultCode, answer)
        recreated.resume().visible()
        // The recreated form is expected to show the same error once it resumes.
        waitFor { recreated.get().snackbar()?.contains("errorMessage: Facebook cannot be reached") == true }
    }
}
