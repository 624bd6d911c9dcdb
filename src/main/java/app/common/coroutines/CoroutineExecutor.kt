/*
 * Starts a suspend block on the io context without waiting for it.
 */
package app.common.coroutines

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Fire-and-forget work: the caller returns at once.
 */
object CoroutineExecutor {
    fun launchInBackground(block: suspend () -> Unit, context: CoroutineDispatchers) {
        // Each call gets its own unstored scope, so the block runs until it ends.
        CoroutineScope(SupervisorJob() + context.io()).launch { block() }
    }
}
