package com.zalsalin.optiview.ads.core

/**
 * A snapback seek request.
 *
 * @property breakId The break the snapback belongs to.
 * @property target The snapback target time, in seconds into the timeline.
 * @property resumePosition The position to seek back to afterwards, or null.
 */
@OptiViewInternalApi
public data class SnapbackRequest(
    val breakId: String,
    val target: Double,
    val resumePosition: Double? = null,
)
