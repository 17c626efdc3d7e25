package io.oblatec.internal.ad

import java.util.concurrent.atomic.AtomicReference

internal interface CustomTagHolder {

	/** Sets the custom tag. */
	fun setCustomTag(tag: String)

	/** Gets the custom tag, or null if not set. */
	fun getCustomTag(): String?

	/** Clears the custom tag. */
	fun clear()

	/** Default implementation of [CustomTagHolder]. */
	class DefaultCustomTagHolder : CustomTagHolder {

		// Null means no tag has been set or it was cleared. AtomicReference lets readers on any
		// thread see the latest set value.
		private val customTag = AtomicReference<String?>(null)

		override fun setCustomTag(tag: String) {
			this.customTag.set(tag)
		}

		override fun getCustomTag(): String? {
			return customTag.get()
		}

		override fun clear() {
			customTag.set(null)
		}
	}
}
