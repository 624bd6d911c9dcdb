package app.lib.core.ui.tasks

/**
 * Work a view model started and cancels when it is cleared.
 */
fun interface Task {
    fun cancel()
}
