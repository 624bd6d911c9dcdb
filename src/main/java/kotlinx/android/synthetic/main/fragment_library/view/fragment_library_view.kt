// Hand-written stand-in for kotlin-android-extensions' kotlinx.android.synthetic.main.fragment_library.view
@file:Suppress("ObjectPropertyName", "unused", "PackageDirectoryMismatch")

package kotlinx.android.synthetic.main.fragment_library.view

import android.view.View
import android.widget.ProgressBar
import com.clean.eating.R
import kotlinx.android.synthetic.SyntheticViews.find

/**
 * Declared on View rather than on Fragment, so the progress bar is searched from whatever view the
 * caller passes.
 */
val View.library_sync_progress_bar get() = find<ProgressBar>(this, R.id.library_sync_progress_bar)
