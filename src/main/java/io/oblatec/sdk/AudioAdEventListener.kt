package io.oblatec.sdk

import io.oblatec.internal.adevents.AdEvent
import io.oblatec.sdk.internal.ad.AdUnitBase
import kotlin.jvm.internal.Ref

/**
 * Forwards player events to the active player or queues them until it is ready.
 */
internal class AudioAdEventListener(
    private val adUnitRef: Ref.ObjectRef<AdUnitBase<*>?>,
    private val events: MutableList<AdEvent>,
) : (AdEvent) -> Unit {
    /** Routes one ad event to the current player instance or pending queue. */
    override operator fun invoke(event: AdEvent) {
        // An event that arrives before the player reference is set is queued in events instead of
        // being dropped.
        adUnitRef.element?.track(event) ?: events.add(event)
    }
}
