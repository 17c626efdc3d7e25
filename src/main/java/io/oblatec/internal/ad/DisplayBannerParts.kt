/*
 * Small collaborators of the display banner. They open clicked URLs, hold the activity weakly,
 * supply time and screen metrics, name the tracking events, and track whether the app is in the
 * foreground. The state tracker registers one set of lifecycle callbacks on the first
 * startTracking. It keeps the set of started activities and notifies every listener it has
 * collected only when the computed state changes.
 */
package io.oblatec.internal.ad

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.DisplayMetrics
import io.oblatec.internal.lifecycle.ApplicationState
import io.oblatec.internal.logging.Logger
import io.oblatec.sdk.OblatecSDK
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

/** Opens a clicked ad's URL outside the app. */
internal interface UrlLauncher {
    fun launch(context: Context, url: String): Boolean

    class Default : UrlLauncher {
        /**
         * Returns false and logs instead of throwing, for example when no app can handle the URL.
         * NEW_TASK lets a context that is not an Activity start the intent.
         */
        override fun launch(context: Context, url: String): Boolean = try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        } catch (e: Exception) {
            Logger.instance.w(e, "Unable to open $url")
            false
        }
    }
}

/** Holds a banner's activity without keeping it alive. */
internal class ActivityProvider {
    /**
     * Starts empty, so getActivity returns null until setActivity is called. It also returns null
     * once the activity has been collected.
     */
    private var activityRef = WeakReference<Activity>(null)

    fun setActivity(activity: Activity) {
        activityRef = WeakReference(activity)
    }

    fun getActivity(): Activity? = activityRef.get()
}

internal interface ActivityProviderFactory {
    fun create(): ActivityProvider

    class Default : ActivityProviderFactory {
        override fun create(): ActivityProvider = ActivityProvider()
    }
}

/** Current time in epoch milliseconds. */
internal fun interface EpochTimeProvider {
    fun currentTimeMillis(): Long
}

/** The display banner events the server tracks: an ID and a code each. */
internal enum class DisplayBannerTrackingEvent(val eventId: String, val eventCode: Int) {
    Impression("impression", 1),
    Click("click", 2),
    InternalCloseAd("internalCloseAd", 3),
    AdExpired("adExpired", 4),
    AdRendered("internalAdRendered", 5),
}

/** The screen size sent with a banner's bid request. */
internal interface DisplayMetricsProvider {
    fun getDisplayMetrics(): DisplayMetrics

    class Default(private val context: Context) : DisplayMetricsProvider {
        override fun getDisplayMetrics(): DisplayMetrics = context.resources.displayMetrics
    }
}

/**
 * Foreground while any activity of the app is started, background otherwise, from the
 * application's activity callbacks. An activity started before tracking began counts until it
 * stops, so a banner created before or after its activity started sees the same state. One tracker
 * serves every banner of a factory: each start adds its listener.
 */
internal class ApplicationStateProviderImpl : ApplicationStateTracker {
    /**
     * Starts as Foreground before any callback has run, and it stays Foreground until the first
     * change in the started set.
     */
    private val state = MutableStateFlow(ApplicationState.Foreground)
    override val applicationStateFlow: StateFlow<ApplicationState> = state
    /**
     * A set, so a second start of the same activity is not counted twice.
     */
    private val startedActivities = mutableSetOf<Activity>()
    private var callbacks: Application.ActivityLifecycleCallbacks? = null
    /**
     * Copy-on-write, so a listener can be added while a notification is running through the list.
     */
    private val listeners = CopyOnWriteArrayList<(ApplicationState) -> Unit>()

    override fun startTracking(scope: CoroutineScope, onStateChange: (ApplicationState) -> Unit) {
        // Every call adds its listener, but the callbacks are registered only once.
        listeners.add(onStateChange)
        if (callbacks != null) return
        // If the SDK context is not an Application, no callbacks are registered: the listener is
        // stored but never called, and the state stays Foreground.
        val application = OblatecSDK.oblatecSDKCore.appComponent.context as? Application ?: return
        callbacks = object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                startedActivities.add(activity)
                update()
            }
            override fun onActivityStopped(activity: Activity) {
                startedActivities.remove(activity)
                update()
            }
            private fun update() {
                val newState = if (startedActivities.isNotEmpty()) ApplicationState.Foreground else ApplicationState.Background
                // Only a real change notifies listeners. For example, when activity A opens B, B
                // starts before A stops, the set is never empty, and nobody is notified.
                if (newState != state.value) {
                    state.value = newState
                    listeners.forEach { it(newState) }
                }
            }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        }.also { application.registerActivityLifecycleCallbacks(it) }
    }

    /**
     * Removes the callbacks and clears the listeners of every banner that shares this tracker. The
     * last state value is left as it was.
     */
    override fun stopTracking() {
        val application = OblatecSDK.oblatecSDKCore.appComponent.context as? Application
        callbacks?.let { application?.unregisterActivityLifecycleCallbacks(it) }
        callbacks = null
        listeners.clear()
        startedActivities.clear()
    }
}
