package com.zalsalin.optiview.ads.core

/** Break state that decides whether external playback may proceed. */
@OptiViewInternalApi
data class ExternalPlaybackGuardInput(
    val activeBreakId: String?,
    val nextBreakId: String?,
    val secondsUntilNextBreak: Double?,
    val blockBeforeBreakSec: Double,
)
