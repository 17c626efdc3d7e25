/*
 * Holds one-shot availability callbacks under random UUID keys; registering one first asks the
 * subclass to start listening, and the subclass decides when the callbacks run.
 */
package io.oblatec.internal.network

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

abstract class ConnectivityCallbackRegistry {

    // Pending one-shot callbacks, run and cleared once the network becomes available
    val callbacks = ConcurrentHashMap<UUID, () -> Unit>()

    fun registerNetworkCallback(availabilityCallback: () -> Unit): UUID {
        startListenForSystemCallbacksIfInactive()

        val uuid = UUID.randomUUID()
        // Locks the same map the subclass locks while running and clearing callbacks.
        synchronized(callbacks) {
            callbacks[uuid] = availabilityCallback
        }
        return uuid
    }

    abstract fun startListenForSystemCallbacksIfInactive()

    abstract fun stopListenForSystemCallbacksIfInactive()

}
