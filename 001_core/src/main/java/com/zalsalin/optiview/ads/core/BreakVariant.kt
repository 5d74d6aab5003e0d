/*
 * Describes one way to present a break, with optional overlay placement, opacity and targeting.
 */
package com.zalsalin.optiview.ads.core

/**
 * rawFormat defaults to format.value, so it only differs when a caller passes another string.
 */
data class BreakVariant(
    val format: BreakFormat,
    val assets: List<Asset> = emptyList(),
    val position: OverlayPosition? = null,
    val size: OverlaySize? = null,
    val opacity: Double? = null,
    val targeting: Targeting? = null,
    val rawFormat: String = format.value,
    val anchor: String? = null,
)
