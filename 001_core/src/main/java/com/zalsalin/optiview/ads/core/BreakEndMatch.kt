/*
 * Holds a media time, a length in seconds and an accepted flag.
 */
package com.zalsalin.optiview.ads.core

@OptiViewInternalApi
data class BreakEndMatch(
    val mediaTime: Double,
    val lengthSec: Double,
    val accepted: Boolean,
)
