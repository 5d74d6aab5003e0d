/*
 * Immutable value carrying a required behindSec plus optional windowSec and maxBehindSec, compared
 * structurally.
 */
package com.zalsalin.optiview.ads.core

@OptiViewInternalApi
public data class ResumeStartClampSkipped(
    val behindSec: Double,
    val windowSec: Double?,
    val maxBehindSec: Double?,
)
