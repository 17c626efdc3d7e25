/*
 * A small white-on-gray label reading Ad; zero alpha keeps it laid out but invisible until
 * something raises it.
 */
package io.oblatec.internal.view

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.TextView

/** The "Ad" mark in a banner's corner; hidden until the ad has loaded. */
internal class AdMarkView(context: Context) : TextView(context) {
    init {
        text = "Ad"
        textSize = 10f
        setTextColor(Color.WHITE)
        setBackgroundColor(Color.DKGRAY)
        gravity = Gravity.CENTER
        // The padding is given in pixels, not dp.
        setPadding(6, 2, 6, 2)
        alpha = 0f
    }
}
