/*
 * Checks BaseViewModel through a subclass that counts load calls. State starts as IdleState,
 * reading state triggers load a single time however often it is read, and tasks added with addTask
 * run when the ViewModelStore is cleared.
 */
package app.state

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BaseViewModelTest {

    class CountingViewModel : BaseViewModel<String>() {
        var loads = 0
        override fun load() {
            loads++
        }
    }

    @Test
    fun stateStartsIdleLoadsOnceAndTasksAreCancelledOnClear() {
        val store = ViewModelStore()
        val model = ViewModelProvider(store, ViewModelProvider.NewInstanceFactory())[CountingViewModel::class.java]
        assertSame(IdleState, model.state.value)
        // This bare read is the second access to state after the one above; loads still equals 1,
        // so load runs only once.
        model.state
        assertEquals(1, model.loads)

        var cancelled = 0
        model.addTask { cancelled++ }
        model.addTask { cancelled++ }
        store.clear()
        assertEquals(2, cancelled)
    }
}
