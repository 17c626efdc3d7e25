/*
 * Sends each tracking event as a fire-and-forget coroutine on Dispatchers.IO inside the given
 * scope. The caller never waits for the result, and nothing is retried.
 */
package io.oblatec.internal.adevents

import io.oblatec.internal.logging.Logger
import io.oblatec.internal.network.NetworkManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Posts tracking events to the server in the background; a failed post is logged and dropped. */
class EventTrackingManager(private val networkManager: NetworkManager, private val scope: CoroutineScope) {
    fun sendInternalTrackingEvent(event: InternalTrackingEvent) {
        // An event with no URL never reaches the network.
        if (event.url.isEmpty()) {
            Logger.instance.w("Tracking event dropped: no tracking URL in the app config")
            return
        }
        scope.launch(Dispatchers.IO) {
            try {
                val response = networkManager.oblatecSDKApi.sendTrackingEvent(event.url, event.body)
                // The response body is not read, only closed so the connection is released.
                response.body()?.close()
                if (!response.isSuccessful) Logger.instance.w("Tracking event rejected (HTTP ${response.code()})")
            } catch (e: Exception) {
                Logger.instance.w(e, "Tracking event failed")
            }
        }
    }
}
