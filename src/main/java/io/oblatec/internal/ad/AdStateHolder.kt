package io.oblatec.internal.ad

import io.oblatec.internal.state.AdState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

internal interface AdStateHolder {
	/** Returns current state as a [StateFlow]. */
	fun getState(): StateFlow<AdState>

	/** Updates ad state. */
	fun updateState(newState: AdState)

	/** Default implementation of [AdStateHolder]. */
	class DefaultAdStateHolder(
		initialState: AdState = AdState()
	) : AdStateHolder {
		// As a StateFlow, it skips emitting a new state equal to the current one, so collectors
		// see no duplicate.
		private val stateFlow = MutableStateFlow(initialState)

		override fun getState(): StateFlow<AdState> {
			return stateFlow
		}

		override fun updateState(newState: AdState) {
			// Replaces the whole state without regard to the previous value.
			stateFlow.update { state ->
				newState
			}
		}
	}
}

/** Returns the current value of the state. */
internal fun AdStateHolder.get(): AdState {
	// Snapshot of the current state, which may change right after it is read.
	return getState().value
}
