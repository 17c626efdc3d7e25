package io.oblatec.internal.ad

import io.oblatec.internal.lifecycle.ApplicationState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

/** Interface for tracking application lifecycle state. */
internal interface ApplicationStateTracker {
	/** Flow of current application state. */
	val applicationStateFlow: StateFlow<ApplicationState>

	/** Starts tracking application lifecycle events. */
	fun startTracking(
		scope: CoroutineScope,
		onStateChange: (ApplicationState) -> Unit,
	)

	/** Stops tracking application lifecycle events. */
	fun stopTracking()
}
