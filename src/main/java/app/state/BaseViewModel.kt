/*
 * Keeps one screen's ViewState in LiveData that is created on first read; that first read
 * publishes IdleState and then calls the subclass's load. Tasks registered through addTask are
 * cancelled and forgotten when the ViewModel is cleared.
 */
package app.state

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.lib.core.ui.tasks.Task

abstract class BaseViewModel<T> : ViewModel() {

    private lateinit var _state: MutableLiveData<ViewState<T>>
    private val tasks = ArrayList<Task>()

    // Lazily created; the first access publishes IdleState and starts loading.
    val state: LiveData<ViewState<T>>
        get() {
            if (!(::_state.isInitialized)) {
                _state = MutableLiveData<ViewState<T>>()
                setState(IdleState)
                load()
            }
            return _state
        }

    override fun onCleared() {
        super.onCleared()

        for (task in tasks) {
            task.cancel()
        }
        tasks.clear()
    }

    abstract fun load()

    fun addTask(task: Task) {
        tasks.add(task)
    }

    /**
     * Throws if called before state is first read, because _state is still uninitialized until
     * then.
     */
    protected fun setState(state: ViewState<T>) {
        _state.value = state
    }
}
