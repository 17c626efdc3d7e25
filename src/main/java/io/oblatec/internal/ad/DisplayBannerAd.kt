package io.oblatec.internal.ad

import android.app.Activity
import android.view.View
import io.oblatec.internal.adapter.AdapterInformation
import io.oblatec.internal.state.AdState
import io.oblatec.sdk.displaybanner.listener.DisplayListener

/**
 * Public contract for a single display banner ad. It covers load, show, remove, destroy, state and
 * listener. Adapter information is used during loadAd, so it must be set before that call to take
 * effect.
 */
interface DisplayBannerAd {

	/** Returns the [AdState] associated with the Display Banner. */
	fun getState(): AdState

	/** Creates instance of DisplayBanner view and returns it. */
	fun createDisplayBannerView(): View

	/** Returns optional [Activity]. */
	fun getActivity(): Activity?

	/** Load an ad. */
	fun loadAd()

	/** Show previously loaded ad. */
	fun showAd()

	/** Removes the current ad. */
	fun removeAd()

	/** Destroys the current ad. */
	fun destroyAd()

	/** Sets custom tag. */
	fun setCustomTag(tag: String)

	/** Sets the display listener. */
	fun setListener(listener: DisplayListener?)

	/** Returns true if an ad is available. */
	fun isAdAvailable(): Boolean

	/** Returns true if ad is already cached. */
	fun isAdCached(): Boolean

	/** Sets adapter information used during [loadAd] call. */
	fun setAdapterInformation(info: AdapterInformation)

	/** Returns existing instance of DisplayBanner view and returns it. */
	fun getExistingDisplayBannerView(): View

	/** Triggers the error for multiple [loadAd] calls made during hold. */
	fun triggerMultipleLoadAdCallsDuringHoldError()

}
