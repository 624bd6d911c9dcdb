package app.common.coroutines

import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.CoroutineContext

/**
 * Where work runs: io for network, disk and the SDK, main for the views.
 */
open class CoroutineDispatchers {
    open fun io(): CoroutineContext = Dispatchers.IO

    open fun main(): CoroutineContext = Dispatchers.Main
}
