/*
 * Pairs a slate asset with the minimum seconds it must fill.
 */
package com.zalsalin.optiview.ads.core

data class Slate(
    val minDurationSec: Double,
    val asset: Asset,
)
