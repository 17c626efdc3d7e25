/*
 * Reports once when a view first counts as viewable, checked before each frame is drawn. The
 * factory builds a pre-draw listener with a one-shot flag; the tracker attaches it to one view at
 * a time, checks at once, and detaches it when the view becomes viewable or tracking stops.
 */
package io.oblatec.internal.viewability

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver

/** Builds the draw listener that tells once when a view has become viewable. */
internal interface ViewabilityTrackerFactory {
    fun create(view: View, onViewable: () -> Unit): ViewTreeObserver.OnPreDrawListener

    class Default : ViewabilityTrackerFactory {
        override fun create(view: View, onViewable: () -> Unit) = object : ViewTreeObserver.OnPreDrawListener {
            private var reported = false
            override fun onPreDraw(): Boolean {
                if (!reported && isViewable(view)) {
                    reported = true
                    onViewable()
                }
                // Returning true never cancels the frame being drawn.
                return true
            }
        }
    }

    companion object {
        /** Shown, and at least half of its area on screen. */
        fun isViewable(view: View): Boolean {
            if (!view.isShown || view.width <= 0 || view.height <= 0) return false
            val rect = Rect()
            if (!view.getGlobalVisibleRect(rect)) return false
            // Compares twice the visible area with the full area in Long to avoid overflow; a
            // 100x100 view with 50x100 visible gives 10000 >= 10000, so it is viewable.
            return 2L * rect.width() * rect.height() >= view.width.toLong() * view.height
        }
    }
}

/** Watches one view at a time until it is viewable. */
internal interface ViewabilityTracker {
    fun startTracking(view: View, onViewable: () -> Unit)
    fun stopTracking()

    class Default(private val factory: ViewabilityTrackerFactory) : ViewabilityTracker {
        private var tracked: Pair<View, ViewTreeObserver.OnPreDrawListener>? = null

        override fun startTracking(view: View, onViewable: () -> Unit) {
            stopTracking()
            val listener = factory.create(view) {
                // Detaching before the callback runs means a callback that starts tracking again
                // keeps its new listener.
                stopTracking()
                onViewable()
            }
            tracked = view to listener
            view.viewTreeObserver.addOnPreDrawListener(listener)
            // A view that is already on screen is reported without waiting for the next frame.
            listener.onPreDraw()
        }

        override fun stopTracking() {
            tracked?.let { (view, listener) -> view.viewTreeObserver.removeOnPreDrawListener(listener) }
            tracked = null
        }
    }
}
