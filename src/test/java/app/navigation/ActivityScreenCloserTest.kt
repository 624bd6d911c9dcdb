/*
 * Checks that ActivityScreenCloser finishes the activity in both cases. When a result code is
 * passed, it also sets that code and an intent carrying the extras. With no code, the activity
 * keeps the platform default RESULT_CANCELED and gets no result intent, even though extras were
 * passed.
 */
package app.navigation

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ActivityScreenCloserTest {

    @Test
    fun closesWithResultAndExtrasOnlyWhenACodeIsGiven() {
        val withCode = Robolectric.buildActivity(Activity::class.java).setup().get()
        ActivityScreenCloser(withCode).closeScreen(Activity.RESULT_OK, hashMapOf("signed_in" to true, "synced" to false))
        assertTrue(withCode.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(withCode).resultCode)
        val data = shadowOf(withCode).resultIntent
        assertTrue(data.getBooleanExtra("signed_in", false))
        // The synced extra is read with a default of true, so getting false proves that the stored
        // false arrived rather than the default.
        assertEquals(false, data.getBooleanExtra("synced", true))

        val withoutCode = Robolectric.buildActivity(Activity::class.java).setup().get()
        ActivityScreenCloser(withoutCode).closeScreen(extras = hashMapOf("signed_in" to true))
        assertTrue(withoutCode.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(withoutCode).resultCode)
        assertNull(shadowOf(withoutCode).resultIntent)
    }
}
