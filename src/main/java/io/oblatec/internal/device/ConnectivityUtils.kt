/*
 * Two device reads. The first tells whether the active network reports itself connected, and is
 * false when the service or the network is missing. The second returns the screen density scale.
 */
package io.oblatec.internal.device

import android.content.Context
import android.net.ConnectivityManager

object ConnectivityUtils {
    @Suppress("DEPRECATION")
    fun isNetworkConnected(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        return manager?.activeNetworkInfo?.isConnected == true
    }

    fun getDeviceDensityPixelScale(context: Context): Float = context.resources.displayMetrics.density
}
