/*
 * Hosts every profile screen in one activity: the destination extra picks a presenter, and a
 * RecyclerView shows the rows that presenter returns. Rows reload on each resume and whenever the
 * navigator reports a store change, and the list is replaced only when loading succeeds. The
 * activity is also the view the presenters drive (spinner, errors, sign-out dialog, version and
 * test-mode toasts). It passes a successful result from any screen it started back to its own
 * caller. The intent helper writes the title and destination name that onCreate and the lazy
 * destination read back.
 */
package app.profile.view

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.analytics.tracker.AnalyticsTracker
import app.navigation.ActivityAppNavigator
import app.profile.presenter.AboutPresenter
import app.profile.presenter.AccountPresenter
import app.profile.presenter.BasePresenter
import app.profile.presenter.DownloadPreferencesPresenter
import app.profile.presenter.HowToNavigatePresenter
import app.profile.presenter.ProfilePresenter
import app.profile.view.dialog.SignOutDialogView
import app.profile.view.navigation.ProfileDestination
import com.calnovo.baseapplication.common.presentation.library.service.LibrarySyncService
import com.calnovo.baseapplication.initialization.presentation.view.CalnovoApplication
import com.calnovo.common.domain.exception.CalnovoErrorType
import com.calnovo.common.domain.exception.CalnovoException
import com.clean.eating.R
import kotlinx.coroutines.launch

/**
 * The profile and its sub-screens: the rows of the presenter the destination names (the profile
 * itself without one; the user id screen shows the id).
 */
class ProfileActivity : AppCompatActivity(), ProfileView, AboutVersionView, SignOutDialogView {
    private val component by lazy { (application as CalnovoApplication).applicationComponent }
    /**
     * The extra holds the enum name; a missing extra means the main profile screen, and an unknown
     * name makes valueOf throw.
     */
    private val destination by lazy { intent.getStringExtra(EXTRA_DESTINATION)?.let { ProfileDestination.valueOf(it) } }
    /**
     * Stays null for the user id screen, which load fills with a single id row.
     */
    private var presenter: BasePresenter? = null
    /**
     * Read by the adapter; load replaces it whole before notifyDataSetChanged.
     */
    private var rows: List<ProfileItem> = emptyList()
    private val adapter = RowsAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A null title extra falls back to the profile title.
        title = intent.getStringExtra(EXTRA_TITLE) ?: getString(R.string.profile_title)
        setContentView(R.layout.activity_profile)
        findViewById<RecyclerView>(R.id.profile_list).let {
            it.layoutManager = LinearLayoutManager(this)
            it.adapter = adapter
        }
        presenter = createPresenter()
        // Screens without a screen id, including the user id screen, track nothing here; only the
        // main profile presenter also tracks its own event.
        presenter?.screenId?.let { AnalyticsTracker.trackScreen(getString(it), getString(R.string.an_more)) }
        (presenter as? ProfilePresenter)?.trackProfileScreenEvent()
    }

    private fun createPresenter(): BasePresenter? = with(component) {
        // The store-change callback reloads this screen's rows in place.
        val navigator = ActivityAppNavigator(this@ProfileActivity, this) { load() }
        val view = this@ProfileActivity
        val configuration = configurationRepository()
        val resources = provideResourcesRepository()
        when (destination) {
            // The when covers every destination plus null, so a new ProfileDestination value must
            // be added here for this to compile.
            null -> ProfilePresenter(view, resources, provideUserManagerRepository(), newsstandsInteractor, configuration, settingsInteractor,
                analyticsRepository, navigator, regionsRepository, coroutineDispatchers)
            ProfileDestination.ACCOUNT -> AccountPresenter(view, configuration, resources, settingsInteractor, userProfileInteractor,
                analyticsRepository, navigator, coroutineDispatchers)
            ProfileDestination.ABOUT -> AboutPresenter(view, configuration, resources, analyticsRepository, settingsInteractor,
                authenticationTrackingInteractor, navigator, coroutineDispatchers)
            ProfileDestination.PREFERENCES -> DownloadPreferencesPresenter(view, resources, configuration, settingsInteractor,
                analyticsRepository, navigator, preferencesInteractor, coroutineDispatchers)
            ProfileDestination.SUPPORT -> HowToNavigatePresenter(view, resources, configuration, settingsInteractor, analyticsRepository,
                navigator, readerCustomizationInteractor, coroutineDispatchers)
            ProfileDestination.USER_ID -> null
        }
    }

    /** A screen opened from here that ended well (signed in or out, payment updated) is passed on to the caller. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any request code counts; once set, a later cancelled result leaves RESULT_OK in place,
        // since setResult is called only on success.
        if (resultCode == RESULT_OK) setResult(RESULT_OK)
    }

    override fun onResume() {
        super.onResume()
        // Reloading on each resume shows changes made in screens opened from here.
        load()
    }

    private fun load() {
        lifecycleScope.launch {
            // The presenter's null rows are dropped; with no presenter, the single row shows the
            // user id.
            rows = try {
                presenter?.getItems()?.filterNotNull()
                    ?: listOf(AboutLinkItem(title = component.provideUserManagerRepository().getUserId().toString()))
            } catch (e: CalnovoException) {
                // Only CalnovoException is caught: a network error gets its toast and any other
                // type the unexpected-error toast, and the return keeps the previous rows on
                // screen.
                if (e.errorType !is CalnovoErrorType.NetworkError) onUnexpectedError()
                else Toast.makeText(this@ProfileActivity, R.string.network_error, Toast.LENGTH_LONG).show()
                return@launch
            }
            adapter.notifyDataSetChanged()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The preferences item is added only for presenters implementing ProfileScreenPresenter;
        // returning true shows the menu either way.
        if (presenter is ProfileScreenPresenter) menu.add(Menu.NONE, R.id.profile_preferences, Menu.NONE, R.string.profile_preferences)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != R.id.profile_preferences) return super.onOptionsItemSelected(item)
        (presenter as ProfileScreenPresenter).onPreferencesClicked()
        return true
    }

    override fun showLoading() {
        findViewById<View>(R.id.profile_progress).visibility = View.VISIBLE
    }

    override fun hideLoading() {
        findViewById<View>(R.id.profile_progress).visibility = View.GONE
    }

    override fun stopLibrarySync() {
        stopService(Intent(this, LibrarySyncService::class.java))
    }

    override fun onUnexpectedError() = Toast.makeText(this, R.string.unexpected_error, Toast.LENGTH_LONG).show()

    /**
     * versionName may be null, hence the nullable return.
     */
    override fun getVersion(): String? = packageManager.getPackageInfo(packageName, 0).versionName

    override fun showTestModeEnabled() = Toast.makeText(this, R.string.profile_test_mode_enabled, Toast.LENGTH_SHORT).show()

    override fun showTestModeDisabled() = Toast.makeText(this, R.string.profile_test_mode_disabled, Toast.LENGTH_SHORT).show()

    override fun showSignOutDialog() {
        // The positive button casts the presenter to AccountPresenter, so this dialog may be shown
        // only while the account screen is open.
        AlertDialog.Builder(this)
            .setMessage(R.string.profile_sign_out_question)
            .setPositiveButton(R.string.profile_account_signout) { _, _ -> (presenter as AccountPresenter).signOut() }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private inner class RowsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = rows.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_profile, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val view = holder.itemView
            val title = view.findViewById<TextView>(R.id.profile_item_title)
            val subtitle = view.findViewById<TextView>(R.id.profile_item_subtitle)
            val icon = view.findViewById<ImageView>(R.id.profile_item_icon)
            val toggle = view.findViewById<SwitchCompat>(R.id.profile_item_toggle)
            // A null text hides the subtitle, so rows without one take no space.
            fun show(text: String?) = subtitle.run { visibility = if (text == null) View.GONE else View.VISIBLE; this.text = text }
            // Holders are recycled, so the toggle, icon, click listener and bold title are reset
            // before each bind.
            toggle.visibility = View.GONE
            icon.visibility = View.GONE
            view.setOnClickListener(null)
            title.setTypeface(null, android.graphics.Typeface.NORMAL)
            when (val item = rows[position]) {
                is AboutLinkItem -> {
                    title.text = item.title
                    // A subtitle wins over a description when both are set.
                    show(item.subTitle ?: item.description)
                    item.icon?.let {
                        icon.visibility = View.VISIBLE
                        // ProfileItemIcon has two subclasses, so anything that is not an
                        // IconResource is a CountryIcon; both give a drawable id.
                        icon.setImageResource(if (it is ProfileItemIcon.IconResource) it.resId else (it as ProfileItemIcon.CountryIcon).icon)
                    }
                    item.action?.let { action -> view.setOnClickListener { action() } }
                }
                is AboutAppVersionItem -> {
                    title.text = item.appName
                    show(item.version)
                    view.setOnClickListener { item.action() }
                }
                is SectionTitleItem -> {
                    title.text = item.title
                    title.setTypeface(null, android.graphics.Typeface.BOLD)
                    show(null)
                }
                is ToggleItem -> {
                    title.text = item.title
                    show(item.description)
                    toggle.visibility = View.VISIBLE
                    // Clearing the listener first keeps the isChecked assignment from calling the
                    // row last bound to this holder.
                    toggle.setOnCheckedChangeListener(null)
                    toggle.isChecked = item.isEnabled
                    // ToggleItem's callback also records the new value, so rebinding shows what
                    // the user set.
                    toggle.setOnCheckedChangeListener { _, checked -> item.onStateChanged(checked) }
                }
            }
        }
    }

    companion object {
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_DESTINATION = "destination"

        /**
         * Title and destination are optional; null extras make onCreate use the default title and
         * the main profile presenter.
         */
        fun intent(context: Context, title: String? = null, destination: ProfileDestination? = null): Intent =
            Intent(context, ProfileActivity::class.java).putExtra(EXTRA_TITLE, title).putExtra(EXTRA_DESTINATION, destination?.name)
    }
}
