package com.zalsalin.optiview.ads.core

/**
 * Notice that a break's slate did not start, with the skip [reason] and the [remainingSec] the slate would have filled.
 */
@OptiViewInternalApi
data class SlateNotStartedNotice(val breakId: String, val reason: SlateSkipReason, val remainingSec: Double)
