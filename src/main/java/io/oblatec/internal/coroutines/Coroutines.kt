/*
 * Gives banner code its main and IO dispatchers through an interface.
 */
package io.oblatec.internal.coroutines

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlin.coroutines.CoroutineContext

/** The dispatchers a banner works on. */
internal interface CoroutineContextProvider {
    val main: CoroutineDispatcher
    val io: CoroutineDispatcher

    /**
     * Uses the standard Main and IO dispatchers; another implementation of the interface can
     * supply different ones.
     */
    class Default : CoroutineContextProvider {
        override val main: CoroutineDispatcher = Dispatchers.Main
        override val io: CoroutineDispatcher = Dispatchers.IO
    }
}

/** The SDK's scope: main thread, and one failed child does not cancel the others. */
internal class SdkCoroutineScope : CoroutineScope {
    /**
     * Each instance creates its own SupervisorJob, so cancelling one scope leaves other instances'
     * coroutines running.
     */
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.Main
}
