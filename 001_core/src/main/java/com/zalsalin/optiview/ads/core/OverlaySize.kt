package com.zalsalin.optiview.ads.core

/**
 * The size of an overlay.
 */
data class OverlaySize(
    val width: Double,
    val height: Double,
)
