/*
 * The key is kept in a companion AtomicReference, so every instance reads and writes the same
 * single value.
 */
package io.oblatec.internal.appkey

import java.util.concurrent.atomic.AtomicReference

/** The app key of this process; every holder reads the key last set on any of them. */
class AppKeyHolder {
    val appKey: String get() = key.get()

    fun setAppKey(value: String) {
        key.set(value)
    }

    private companion object {
        val key = AtomicReference("")
    }
}
