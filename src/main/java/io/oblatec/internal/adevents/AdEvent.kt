/*
 * Pairs an internal event type with an integer code and offers ready-made preset events; a pause
 * and its matching coverage resume share CODE_COVERAGE.
 */
package io.oblatec.internal.adevents

/** A tracked internal event: its type, and a code that is sent as the close initiator. */
data class AdEvent(val internalEventType: InternalEventType, val code: Int = CODE_NONE) {
    companion object {
        /**
         * Codes run 0 to 5, and CODE_NONE is the default.
         */
        const val CODE_NONE = 0
        const val CODE_COMPLETED = 1
        const val CODE_USER = 2
        const val CODE_DEVELOPER = 3
        const val CODE_COVERAGE = 4
        const val CODE_OTHER_PLACEMENT = 5

        /**
         * AdEvent is a data class, so AdEvent(INTERNAL_PAUSE, 4) equals this preset.
         */
        val EVENT_AD_COVERAGE_BEGAN = AdEvent(InternalEventType.INTERNAL_PAUSE, CODE_COVERAGE)
        val EVENT_AD_COVERAGE_ENDED = AdEvent(InternalEventType.INTERNAL_RESUME, CODE_COVERAGE)
        /**
         * Only the pause type differs from the coverage pause, so the code tells them apart.
         */
        val EVENT_REWARDED_AD_BEGAN = AdEvent(InternalEventType.INTERNAL_PAUSE, CODE_OTHER_PLACEMENT)
        /**
         * The presets from here on keep code 0.
         */
        val EVENT_REWARDED_OFFER = AdEvent(InternalEventType.REWARDED_OFFER)
        val EVENT_AD_SHOW_BLOCKED = AdEvent(InternalEventType.AD_NOT_SERVED)
        val EVENT_SHOW_AD = AdEvent(InternalEventType.INTERNAL_SHOW_AD)
        val EVENT_HEADPHONES_CONNECTED = AdEvent(InternalEventType.INTERNAL_HEADPHONES_CONNECTED)
        val EVENT_HEADPHONES_DISCONNECTED = AdEvent(InternalEventType.INTERNAL_HEADPHONES_DISCONNECTED)
    }
}
