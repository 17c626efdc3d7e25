/*
 * Keeps one shared volatile flag that tells whether the SDK is initialized, readable from any
 * thread.
 */
package io.oblatec.internal.status

/** Whether the SDK has started. */
class SdkStatus private constructor() {
    @Volatile
    private var initialized = false

    fun isInitialized(): Boolean = initialized

    fun setInitialized(value: Boolean) {
        initialized = value
    }

    companion object {
        val instance = SdkStatus()
    }
}
