/*
 * Routes a view's window insets to a callback, both right away and on each later change.
 */
package io.oblatec.internal.device

import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

object WindowInsetsHelper {
    /**
     * Calls [block] with the view's insets now, when known, and on every later change, in place of
     * the block given before; the view still applies the insets itself.
     */
    fun doOnApplyWindowInsets(view: View, block: (View, WindowInsetsCompat) -> Unit) {
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            block(v, insets)
            // Handing the insets on keeps the view's default inset handling in place.
            ViewCompat.onApplyWindowInsets(v, insets)
        }
        ViewCompat.getRootWindowInsets(view)?.let { block(view, it) }
        // Asks for a fresh dispatch, so the listener runs even when no root insets were available
        // yet.
        ViewCompat.requestApplyInsets(view)
    }
}
