package io.oblatec.internal.ad

import io.oblatec.internal.state.AdState

internal interface AdStateHolderFactory {

	/** Create a new instance of [AdStateHolder] with default state. */
	fun create(): AdStateHolder

	/** Create a new instance of [AdStateHolder] with specified state. */
	fun create(initialState: AdState): AdStateHolder

	/** Default implementation of [AdStateHolderFactory]. */
	class DefaultAdStateHolderFactory : AdStateHolderFactory {
		/**
		 * Each call returns a new, independent holder. Holders never share state.
		 */
		override fun create(): AdStateHolder {
			return AdStateHolder.DefaultAdStateHolder()
		}

		override fun create(initialState: AdState): AdStateHolder {
			return AdStateHolder.DefaultAdStateHolder(initialState = initialState)
		}
	}
}
