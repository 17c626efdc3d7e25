/*
 * Callbacks that AdUnitBase sends up as its ad starts, is clicked, pauses, resumes, completes, is
 * closed or fails.
 */
package io.oblatec.sdk

/** What a showing audio ad tells the unit that owns it. */
internal interface InternalAdListener {
    fun onStarted()
    fun onClick()
    fun onPaused(reason: AdUnit.StateChangeReason)
    fun onResumed(reason: AdUnit.StateChangeReason)
    fun onCompleted()
    fun onClosedByUser()
    fun onFailed(message: String)
}
