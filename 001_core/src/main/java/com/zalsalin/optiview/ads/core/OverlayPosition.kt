package com.zalsalin.optiview.ads.core

/**
 * Where an overlay sits, given by any combination of its [top], [bottom],
 * [left] and [right] edges. Edges left null are not set.
 */
data class OverlayPosition(
    val top: Double? = null,
    val bottom: Double? = null,
    val left: Double? = null,
    val right: Double? = null,
)
