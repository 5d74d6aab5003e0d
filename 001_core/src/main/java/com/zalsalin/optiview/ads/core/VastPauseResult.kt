/*
 * Pairs a pause creative with a reason; the resolver fills exactly one.
 */
package com.zalsalin.optiview.ads.core

@OptiViewInternalApi
data class VastPauseResult(
    val creative: VastPauseCreative?,
    val reason: String?
)
