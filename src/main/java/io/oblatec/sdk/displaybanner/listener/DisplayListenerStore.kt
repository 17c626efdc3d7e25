package io.oblatec.sdk.displaybanner.listener

import java.util.concurrent.atomic.AtomicReference

/**
 * Interface used to represent a store for DisplayListener implementations
 *
 * Functionality includes methods to set and retrieve a DisplayListener
 */
interface DisplayListenerStore {
    /**
     * The currently stored DisplayListener, or null if none is set
     */
    var listener: DisplayListener?

    /**
     * Class Base implements [DisplayListenerStore] interface
     */
    class Base : DisplayListenerStore {
        // AtomicReference makes a listener set on one thread visible to readers on others; null
        // means none.
        private val listenerRef = AtomicReference<DisplayListener?>(null)

        // Each access reads or replaces the whole reference, with no compare-and-set.
        override var listener: DisplayListener?
            get() = listenerRef.get()
            set(value) = listenerRef.set(value)
    }
}
