/*
 * Adapts a fixed list of library tabs to a pager that resumes only the visible page, and remembers
 * which fragment the pager attached for each tab. instantiateItem records every fragment, whether
 * getItem just built it or the fragment manager reused it. After each update pass, finishUpdate
 * calls notifyDataSetChanged once, the first time every tab has an entry. restore fills the same
 * map from fragments the manager already holds, so getFragment can answer before the pager
 * instantiates them.
 */
package com.calnovo.baseapplication.common.presentation.library.view.adapter

import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.calnovo.baseapplication.common.presentation.library.view.fragment.LibraryTab
import com.calnovo.baseapplication.common.presentation.library.view.fragment.LibraryTabFragment

/**
 * One LibraryTabFragment per tab. Observers hear once every tab's fragment exists.
 */
class LibraryPagerAdapter(
    private val fragmentManager: FragmentManager,
    private val tabTitles: Array<String>,
    private val tabs: List<LibraryTab>
) : FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    /**
     * Keyed by tab, so instantiating a tab again overwrites its entry instead of growing the map.
     */
    private val fragments = mutableMapOf<LibraryTab, LibraryTabFragment>()
    /**
     * Without this guard, every update pass after completion would call notifyDataSetChanged
     * again.
     */
    private var completionNotified = false

    /**
     * Compares counts only: with 4 tabs it turns true once 4 entries exist.
     */
    val isCompleted: Boolean
        get() = fragments.size == tabs.size

    override fun getCount() = tabs.size

    override fun getItem(position: Int) = LibraryTabFragment.newInstance(tabs[position])

    /**
     * Indexed by the tab's enum ordinal, not by position, so a list holding only ARCHIVED takes
     * tabTitles[2] for page 0.
     */
    override fun getPageTitle(position: Int): CharSequence = tabTitles[tabs[position].ordinal]

    override fun instantiateItem(container: ViewGroup, position: Int): Any =
        (super.instantiateItem(container, position) as LibraryTabFragment).also { fragments[tabs[position]] = it }

    override fun finishUpdate(container: ViewGroup) {
        super.finishUpdate(container)
        if (isCompleted && !completionNotified) {
            completionNotified = true
            notifyDataSetChanged()
        }
    }

    /**
     * Null until the tab has been instantiated or restored.
     */
    fun getFragment(tab: LibraryTab): LibraryTabFragment? = fragments[tab]

    /** Takes back the tab fragments the fragment manager restored. */
    fun restore() = fragmentManager.fragments.filterIsInstance<LibraryTabFragment>().forEach { fragment ->
        fragment.libraryTabId?.let { fragments[it] = fragment }
    }
}
