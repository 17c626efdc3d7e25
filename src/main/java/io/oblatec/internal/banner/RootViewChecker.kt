/*
 * Turns the root view's window focus into a flow that starts as Uncovered, switches to Covered on
 * focus loss and switches back on focus gain. Changes arrive only between start(), which adds the
 * listener, and stop(), which removes it. As a state flow, it keeps the latest value and skips a
 * repeat of the same value.
 */
package io.oblatec.internal.banner

import android.view.View
import android.view.ViewTreeObserver
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Tells whether the activity under an ad is covered: another window (a dialog, the notification
 * shade, another app) has taken its focus.
 */
class RootViewChecker internal constructor(private val rootView: View) {
    sealed class CoverageStatus {
        object Covered : CoverageStatus()
        object Uncovered : CoverageStatus()
    }

    private val state = MutableStateFlow<CoverageStatus>(CoverageStatus.Uncovered)
    val coverageStatusStateFlow: Flow<CoverageStatus> = state

    private val focusListener = ViewTreeObserver.OnWindowFocusChangeListener { hasFocus ->
        state.value = if (hasFocus) CoverageStatus.Uncovered else CoverageStatus.Covered
    }

    internal fun start() {
        rootView.viewTreeObserver.addOnWindowFocusChangeListener(focusListener)
    }

    internal fun stop() {
        rootView.viewTreeObserver.removeOnWindowFocusChangeListener(focusListener)
    }
}
