/*
 * Drives a contextual action bar for bulk operations on selected library items. The library tab
 * given at construction decides which of four menu actions (download, archive, unarchive, delete)
 * are shown, enabled and wired. Callers set each action's enabled flag through the setters, which
 * only record it in a map. The menu reflects those flags when Android calls onPrepareActionMode or
 * when the caller calls onSelectedItemsChanged. Each setup pass rebuilds the click lambdas, so a
 * click in onActionItemClicked forwards to the matching listener method, and ending the mode is
 * reported back through the same listener.
 */
package com.calnovo.baseapplication.common.presentation.library.view.custom

import android.content.Context
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import androidx.annotation.DrawableRes
import app.core.presentation.common.view.utils.drawable.IconTintUtils
import com.clean.eating.R
import com.calnovo.baseapplication.common.presentation.library.view.fragment.LibraryTab
import com.calnovo.sdk.R as SdkR

/**
 * The context is only used for tinting icons; with a null context, items still get their enabled
 * state but keep their current icons.
 */
class BulkActionModeCallback(
    private val context: Context?,
    private val libraryTabId: LibraryTab,
    private val libraryActionModeListener: BulkActionModeListener
) : ActionMode.Callback {
    /**
     * The class calls the four click methods only through the lambdas installed by the
     * tab-specific setup methods, and calls onDestroyActionMode when the mode closes.
     */
    interface BulkActionModeListener {
        fun onBulkDownloadClicked()
        fun onBulkArchivedClicked()
        fun onBulkUnArchivedClicked()
        fun onBulkDeleteClicked()
        fun onDestroyActionMode()
    }

    companion object {
        /**
         * These are keys into enabledIconsMap, not menu item ids, so they only need to be distinct
         * from each other.
         */
        private const val DOWNLOAD_ACTION = 0
        private const val DELETE_ACTION = 1
        private const val ARCHIVE_ACTION = 2
        private const val UNARCHIVE_ACTION = 3
    }

    /**
     * These stay null until the first setup pass runs, so a click on a known item before then does
     * nothing but is still reported as handled.
     */
    private var downloadActionListener: (() -> Unit)? = null
    private var archiveActionListener: (() -> Unit)? = null
    private var unArchiveActionListener: (() -> Unit)? = null
    private var deleteActionListener: (() -> Unit)? = null
    /**
     * Missing keys read as false, so every action starts disabled until its setter is called.
     */
    private val enabledIconsMap: MutableMap<Int, Boolean> = mutableMapOf()

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        mode.menuInflater.inflate(R.menu.menu_library_bulk, menu)
        return true
    }

    /**
     * Returns true for the four known ids even when the listener is null or a no-op lambda,
     * telling the framework the click was consumed; any other id returns false.
     */
    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        var wasActionHandled = true
        when (item.itemId) {
            R.id.action_delete -> deleteActionListener?.invoke()
            R.id.action_download -> downloadActionListener?.invoke()
            R.id.action_archive -> archiveActionListener?.invoke()
            R.id.action_unarchive -> unArchiveActionListener?.invoke()
            else -> wasActionHandled = false
        }
        return wasActionHandled
    }

    override fun onDestroyActionMode(mode: ActionMode) {
        libraryActionModeListener.onDestroyActionMode()
    }

    /**
     * Returns false although setupActionMode may have just changed item visibility, icons and
     * enabled state.
     */
    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
        setupActionMode(menu)
        return false
    }

    fun isArchiveMenuItemEnabled() = enabledIconsMap[ARCHIVE_ACTION] ?: false
    fun isDeleteMenuItemEnabled() = enabledIconsMap[DELETE_ACTION] ?: false
    fun isDownloadMenuItemEnabled() = enabledIconsMap[DOWNLOAD_ACTION] ?: false
    fun isUnarchiveMenuItemEnabled() = enabledIconsMap[UNARCHIVE_ACTION] ?: false

    /**
     * Like the other setters, this only stores the flag; the menu item changes on the next
     * onSelectedItemsChanged or prepare pass.
     */
    fun setArchiveMenuItemEnabled(isEnabled: Boolean) {
        enabledIconsMap[ARCHIVE_ACTION] = isEnabled
    }

    fun setDeleteMenuItemEnabled(isEnabled: Boolean) {
        enabledIconsMap[DELETE_ACTION] = isEnabled
    }

    fun setDownloadMenuItemEnabled(isEnabled: Boolean) {
        enabledIconsMap[DOWNLOAD_ACTION] = isEnabled
    }

    fun setUnarchiveMenuItemEnabled(isEnabled: Boolean) {
        enabledIconsMap[UNARCHIVE_ACTION] = isEnabled
    }

    /**
     * For example, calling setDeleteMenuItemEnabled(true) and then onSelectedItemsChanged(menu)
     * enables delete and tints its icon with secondary_label.
     */
    fun onSelectedItemsChanged(menu: Menu) {
        setupActionMode(menu)
    }

    /**
     * Hidden items get an empty lambda so a listener installed by an earlier pass cannot fire.
     */
    private fun setUpArchivedActionMode(menu: Menu) {
        menu.findItem(R.id.action_download).run {
            setupMenuItem(this, R.drawable.ic_action_download, isDownloadMenuItemEnabled())
            downloadActionListener = { libraryActionModeListener.onBulkDownloadClicked() }
        }

        menu.findItem(R.id.action_archive).run {
            isVisible = false
            archiveActionListener = {}
        }

        menu.findItem(R.id.action_unarchive).run {
            setupMenuItem(this, R.drawable.ic_action_unarchive, isUnarchiveMenuItemEnabled())
            unArchiveActionListener = { libraryActionModeListener.onBulkUnArchivedClicked() }
        }

        menu.findItem(R.id.action_delete).run {
            setupMenuItem(this, R.drawable.ic_action_delete, isDeleteMenuItemEnabled())
            deleteActionListener = { libraryActionModeListener.onBulkDeleteClicked() }
        }
    }

    /**
     * Delete is the only action for bookmarks and the only item this class explicitly sets
     * visible.
     */
    private fun setUpBookmarksActionMode(menu: Menu) {
        menu.findItem(R.id.action_download).run {
            isVisible = false
            downloadActionListener = {}
        }

        menu.findItem(R.id.action_archive).run {
            isVisible = false
            archiveActionListener = {}
        }

        menu.findItem(R.id.action_unarchive).run {
            isVisible = false
            unArchiveActionListener = {}
        }

        menu.findItem(R.id.action_delete).run {
            isVisible = true
            setupMenuItem(this, R.drawable.ic_action_delete, isDeleteMenuItemEnabled())
            deleteActionListener = { libraryActionModeListener.onBulkDeleteClicked() }
        }
    }

    private fun setUpDownloadedActionMode(menu: Menu) {
        menu.findItem(R.id.action_download).run {
            isVisible = false
            downloadActionListener = {}
        }

        menu.findItem(R.id.action_archive).run {
            setupMenuItem(this, R.drawable.ic_action_archive, isArchiveMenuItemEnabled())
            archiveActionListener = { libraryActionModeListener.onBulkArchivedClicked() }
        }

        menu.findItem(R.id.action_unarchive).run {
            setupMenuItem(this, R.drawable.ic_action_unarchive, isUnarchiveMenuItemEnabled())
            unArchiveActionListener = { libraryActionModeListener.onBulkUnArchivedClicked() }
        }

        menu.findItem(R.id.action_delete).run {
            setupMenuItem(this, R.drawable.ic_action_delete, isDeleteMenuItemEnabled())
            deleteActionListener = { libraryActionModeListener.onBulkDeleteClicked() }
        }
    }

    private fun setUpMagazineActionMode(menu: Menu) {
        menu.findItem(R.id.action_download).run {
            setupMenuItem(this, R.drawable.ic_action_download, isDownloadMenuItemEnabled())
            downloadActionListener = { libraryActionModeListener.onBulkDownloadClicked() }
        }

        menu.findItem(R.id.action_archive).run {
            setupMenuItem(this, R.drawable.ic_action_archive, isArchiveMenuItemEnabled())
            archiveActionListener = { libraryActionModeListener.onBulkArchivedClicked() }
        }

        menu.findItem(R.id.action_unarchive).run {
            isVisible = false
            unArchiveActionListener = {}
        }

        menu.findItem(R.id.action_delete).run {
            setupMenuItem(this, R.drawable.ic_action_delete, isDeleteMenuItemEnabled())
            deleteActionListener = { libraryActionModeListener.onBulkDeleteClicked() }
        }
    }

    /**
     * Tabs other than these four leave the menu items and the click lambdas unchanged.
     */
    private fun setupActionMode(menu: Menu) {
        when (libraryTabId) {
            LibraryTab.ISSUES -> setUpMagazineActionMode(menu)
            LibraryTab.BOOKMARKS -> setUpBookmarksActionMode(menu)
            LibraryTab.DOWNLOADED -> setUpDownloadedActionMode(menu)
            LibraryTab.ARCHIVED -> setUpArchivedActionMode(menu)
            else -> return
        }
    }

    /**
     * Enabled items use the secondary_label tint and disabled ones tertiary_label. If tinting
     * returns null, the existing icon is kept and only the enabled state changes.
     */
    private fun setupMenuItem(item: MenuItem, @DrawableRes icon: Int, isEnabled: Boolean) {
        val color = if (isEnabled) {
            SdkR.color.secondary_label
        } else {
            SdkR.color.tertiary_label
        }
        item.isEnabled = isEnabled
        context?.let {
            val iconFilled = IconTintUtils.tintIcon(it, icon, color)
            if (iconFilled != null) item.icon = iconFilled
        }
    }
}
