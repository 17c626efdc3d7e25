package io.oblatec.internal.iconplacement

/** Where a rect-placed icon goes, in window pixels, and its size. */
internal data class IconPlacement(val xPx: Int, val yPx: Int, val sizePx: Int, val sizeDp: Int)

/** The rect (window pixels) that icon rect fractions are measured against. */
internal data class BasisRect(val left: Int, val top: Int, val width: Int, val height: Int)
