/*
 * Runs queued callbacks once the device reports a connection: the first registration lazily
 * registers a connectivity broadcast receiver, and when a broadcast finds the device connected,
 * every pending callback runs and the receiver unregisters itself. Broadcasts while disconnected
 * leave the callbacks queued.
 */
package io.oblatec.internal.network

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import io.oblatec.internal.device.ConnectivityUtils
import io.oblatec.internal.logging.Logger

class NetworkMonitor(val context: Context): ConnectivityCallbackRegistry() {

    /**
     * Null when no receiver is registered, so the next registration builds and registers a new
     * one.
     */
    internal var networkReceiver: BroadcastReceiver? = null

    override fun startListenForSystemCallbacksIfInactive() {
        if (networkReceiver == null) {
            networkReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent?) {
                    if (ConnectivityUtils.isNetworkConnected(this@NetworkMonitor.context)) {
                        Logger.d("NetworkReceiver: Network available")
                        synchronized(callbacks) {
                            // Copying before clearing runs exactly the callbacks present at this
                            // point, and the lock stops a concurrent registration from being
                            // cleared unrun.
                            val currentCallbacks = callbacks.values.toList()
                            callbacks.clear()
                            currentCallbacks.forEach { callback -> callback.invoke() }
                        }
                        stopListenForSystemCallbacksIfInactive()
                    }
                }
            }
            val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
            context.registerReceiver(networkReceiver, filter)
        }
    }

    override fun stopListenForSystemCallbacksIfInactive() {
        synchronized(this) {
            try {
                networkReceiver?.let {
                    // If this throws, the field keeps its value and the error is only logged.
                    context.unregisterReceiver(it)
                    networkReceiver = null
                }
            } catch (e: Exception) {
                Logger.e("Failed to unregister network receiver: ${e.message}")
            }
        }
    }
}
