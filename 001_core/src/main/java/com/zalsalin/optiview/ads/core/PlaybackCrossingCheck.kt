package com.zalsalin.optiview.ads.core

/** Everything the playback-mode per-sample crossing handler needs. */
internal data class PlaybackCrossingCheck(
    val guard: SnapbackGuard,
    val breaks: List<TrackedBreak>,
    val timebase: Timebase,
    val eligibility: SnapbackEligibility,
    val position: Double,
    val now: Long,
)
