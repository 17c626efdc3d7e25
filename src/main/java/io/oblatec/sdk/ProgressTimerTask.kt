package io.oblatec.sdk

/**
 * Clears the progress tick before delegating to the caller.
 */
internal class ProgressTimerTask(
    private val adUnit: AdUnit,
    private val onTick: () -> Unit,
) : () -> Unit {
    /** Clears the current progress tick and runs [onTick]. */
    override operator fun invoke() {
        // Clearing first lets onTick set a new tick without it being wiped afterwards.
        adUnit.progressTick = null
        onTick.invoke()
    }
}
