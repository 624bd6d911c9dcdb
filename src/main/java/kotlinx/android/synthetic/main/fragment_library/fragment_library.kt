// Hand-written stand-in for kotlin-android-extensions' synthetic package of res/layout/fragment_library.xml
@file:Suppress("ObjectPropertyName", "unused", "PackageDirectoryMismatch")

package kotlinx.android.synthetic.main.fragment_library

import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.calnovo.baseapplication.common.presentation.library.view.custom.LibrarySelectAllView
import com.calnovo.baseapplication.common.presentation.library.view.custom.SwipeLockableViewPager
import com.clean.eating.R
import com.google.android.material.tabs.TabLayout
import kotlinx.android.synthetic.SyntheticViews.find

/**
 * Fragment getters that look each view up through find with the fragment on every access, typed to
 * the view's class.
 */
val Fragment.library_tab_layout get() = find<TabLayout>(this, R.id.library_tab_layout)
/**
 * Typed as the project's SwipeLockableViewPager, so its own members are reachable without a cast.
 */
val Fragment.library_view_pager get() = find<SwipeLockableViewPager>(this, R.id.library_view_pager)
val Fragment.library_sync_view get() = find<LinearLayout>(this, R.id.library_sync_view)
val Fragment.library_select_all get() = find<LibrarySelectAllView>(this, R.id.library_select_all)
