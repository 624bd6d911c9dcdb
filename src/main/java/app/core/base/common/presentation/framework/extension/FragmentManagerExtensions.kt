/*
 * FragmentManager helpers that accept null and skip the call when it would do nothing or throw.
 */
package app.core.base.common.presentation.framework.extension

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

/** Saves the fragment's reference only while it is added to this manager. */
fun FragmentManager.putFragmentSafe(outState: Bundle, key: String, fragment: Fragment?) {
  if (fragment != null && fragment.isAdded && fragment.parentFragmentManager == this) putFragment(outState, key, fragment)
}

fun FragmentManager.remove(fragment: Fragment?) {
  // commitNow applies the removal before returning; a fragment that is not added is left alone.
  if (fragment != null && fragment.isAdded) beginTransaction().remove(fragment).commitNow()
}

fun FragmentManager.replace(containerViewId: Int, fragment: Fragment?) {
  // Compared by identity: when this very fragment already fills the container, no transaction
  // runs.
  if (fragment != null && findFragmentById(containerViewId) !== fragment) {
    beginTransaction().replace(containerViewId, fragment).commitNow()
  }
}
