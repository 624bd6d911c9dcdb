package app.reader.base.core.presentation.common.di.module

import androidx.fragment.app.Fragment

/**
 * The fragment a screen's component works for.
 */
class FragmentModule(val fragment: Fragment)
