/*
 * Pairs seconds already elapsed with seconds still remaining, both as doubles.
 */
package com.zalsalin.optiview.ads.sdk

data class TuneInInfo(
    val elapsedSec: Double,
    val remainingSec: Double,
)
