/*
 * Pins the pixel results of the inset, positioning, clamping, corner-drop and icon-placement
 * helpers with worked cases. Each assert pairs inputs with the exact expected result, so a change
 * to one helper shows up here as a changed pair, inset set or placement. Insets are built through
 * WindowInsetsCompat, so the helpers see system-bar insets as they would on a device.
 */
package io.oblatec.internal.device

import android.app.Activity
import androidx.core.graphics.Insets
import androidx.core.view.WindowInsetsCompat
import io.oblatec.internal.iconplacement.AdIconPositioner
import io.oblatec.internal.iconplacement.BasisRect
import io.oblatec.internal.iconplacement.IconPlacement
import io.oblatec.sdk.AdPosition.BannerPosition
import io.oblatec.sdk.AdPosition.IconPosition
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Robolectric

@RunWith(RobolectricTestRunner::class)
class PopupPositioningTest {
    private fun insets(left: Int, top: Int, right: Int, bottom: Int) = WindowInsetsCompat.Builder()
        .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(left, top, right, bottom)).build()

    @Test
    fun computeSafeInsetsDropsNegativeInsetsUnsafeZonesAndInsetsOutsideTheParent() {
        assertEquals(SafeInsets(0, 0, 0, 0), computeSafeInsets(100, 200, null, false, null))
        assertEquals(SafeInsets(1, 2, 3, 4), computeSafeInsets(100, 200, insets(1, 2, 3, 4), false, null))
        // With the boolean set, the test expects every inset to be dropped.
        assertEquals(SafeInsets(0, 0, 0, 0), computeSafeInsets(100, 200, insets(1, 2, 3, 4), true, null))
        // A negative inset makes the whole result null.
        assertNull(computeSafeInsets(100, 200, insets(-1, 0, 0, 0), false, null))
        // Robolectric's display is 320x470: a 400-high parent leaves room for a 24 top inset outside it.
        val root = Robolectric.buildActivity(Activity::class.java).setup().get().window.decorView
        assertEquals(SafeInsets(0, 0, 0, 46), computeSafeInsets(320, 400, insets(0, 24, 0, 46), false, root))
        // A 424-high parent leaves 46 px of the 470-high display outside it, and every inset is
        // expected to be dropped.
        assertEquals(SafeInsets(0, 0, 0, 0), computeSafeInsets(320, 424, insets(0, 24, 0, 46), false, root))
    }

    @Test
    fun positionByAdPositionKeepsOffsetsOrInsetsAndStaysInside() {
        val bars = insets(10, 30, 20, 40)
        // TopLeft takes the larger of offset and inset: offsets 5,5 give the insets 10,30.
        assertEquals(10 to 30, positionByAdPosition(1000, 500, 100, 50, IconPosition.TopLeft, 5, 5, bars))
        assertEquals(50 to 60, positionByAdPosition(1000, 500, 100, 50, IconPosition.TopLeft, 50, 60, bars))
        // BottomRight: 1000-100-20 = 880 and 500-50-40 = 410.
        assertEquals(880 to 410, positionByAdPosition(1000, 500, 100, 50, IconPosition.BottomRight, 0, 0, bars))
        // Centered within the insets: 10+(1000-10-20-100)/2 = 445 and 30+(500-30-40-50)/2 = 220.
        assertEquals(445 to 220, positionByAdPosition(1000, 500, 100, 50, IconPosition.Centered, 0, 0, bars))
        // Banner positions ignore the offsets and sit at the top or bottom inset.
        assertEquals(445 to 30, positionByAdPosition(1000, 500, 100, 50, BannerPosition.TopCenter, 99, 99, bars))
        assertEquals(445 to 410, positionByAdPosition(1000, 500, 100, 50, BannerPosition.BottomCenter, 99, 99, bars))
        assertEquals(0 to 0, positionByAdPosition(100, 50, 300, 80, IconPosition.BottomRight))
        // With a negative inset, TopLeft is expected centered with no insets: (1000-100)/2 = 450
        // and (500-50)/2 = 225.
        assertEquals(450 to 225, positionByAdPosition(1000, 500, 100, 50, IconPosition.TopLeft, insets = insets(0, -1, 0, 0)))
    }

    @Test
    fun draggedIconsAreClampedAndDropToTheNearestCorner() {
        val safe = SafeInsets(10, 20, 30, 40)
        assertEquals(50 to 60, clampIconPosition(50, 60, 100, 100, 1000, 500, safe))
        // Clamped into the safe area: x rises to 10, and y drops to 500-100-40 = 360.
        assertEquals(10 to 360, clampIconPosition(-5, 900, 100, 100, 1000, 500, safe))
        // An icon larger than the parent pins to the top-left safe corner.
        assertEquals(10 to 20, clampIconPosition(0, 0, 2000, 900, 1000, 500, safe))
        // x 450 lies in the left half, so the result is TopLeft with the offsets kept as given.
        assertEquals(IconDropPosition(IconPosition.TopLeft, 450, 10), iconDropPosition(450, 10, 100, 100, 1000, 500))
        // Offsets are measured from the chosen corner: 1000-860-100 = 40.
        assertEquals(IconDropPosition(IconPosition.TopRight, 40, 10), iconDropPosition(860, 10, 100, 100, 1000, 500))
        assertEquals(IconDropPosition(IconPosition.BottomLeft, 0, 30), iconDropPosition(0, 370, 100, 100, 1000, 500))
        assertEquals(IconDropPosition(IconPosition.BottomRight, 0, 0), iconDropPosition(900, 400, 100, 100, 1000, 500))
    }

    @Test
    fun computeIconPlacementPicksTheLargestFittingSizeAndHugsThePivot() {
        val positioner = AdIconPositioner()
        fun place(basis: BasisRect, scale: Float, l: Float, b: Float, r: Float, t: Float, pivot: IconPosition) =
            positioner.computeIconPlacement(basis, scale, l, b, r, t, pivot.ordinal)
        val basis = BasisRect(0, 0, 1000, 1000)
        assertEquals(IconPlacement(0, 700, 200, 100), place(basis, 2f, 0f, 0.1f, 0.5f, 0.3f, IconPosition.BottomLeft))
        assertEquals(IconPlacement(380, 500, 120, 120), place(basis, 1f, 0f, 0f, 0.5f, 0.5f, IconPosition.TopRight))
        assertEquals(IconPlacement(100, 120, 70, 70), place(BasisRect(100, 100, 100, 100), 1f, 0f, 0.5f, 0.5f, 0.8f, IconPosition.TopLeft))
        // A left edge at 0.5 is past the right edge at 0.4, which leaves no room, so no placement
        // is expected.
        assertNull(place(basis, 1f, 0.5f, 0f, 0.4f, 1f, IconPosition.TopLeft))
    }
}
