/*
 * Snapshots player position, live edge, seekable start and target duration once at construction,
 * using NaN for missing values so later checks only test finiteness. validate,
 * resolveStartPosition and recordSeek all read that snapshot and add keys to the one diagnostics
 * map.
 */
package com.zalsalin.optiview.ads.sdk

import com.zalsalin.optiview.ads.core.PlayerAdapter

/**
 * Snapshot of the player's position, live edge and seekable range, used to
 * validate and resolve the live start pushback target and to collect
 * diagnostics about it.
 */
class LiveStartPushbackCalculator(
    adapter: PlayerAdapter,
    config: LiveStartPushbackConfig
) {
    val currentTime = adapter.currentTime
    private val seekableEnd = seekableEndOf(adapter)
    val liveEdge = edgeOf(adapter) ?: Double.NaN
    val seekableStart = adapter.seekableStart ?: Double.NaN
    private val adapterTargetDuration = adapter.targetDuration.positive()
    /**
     * The adapter value wins; the config value is used only when the adapter's is null after
     * filtering, and NaN when both are.
     */
    val targetDuration = adapterTargetDuration ?: config.targetDurationSeconds.positive() ?: Double.NaN
    val minimumDistanceTargetDurations = config.minimumDistanceTargetDurations

    /**
     * liveEdgeSource reads adapter only when the adapter's edge is finite and differs from
     * seekableEnd.
     */
    val diagnostics: MutableMap<String, Any?> = mutableMapOf(
        "position" to currentTime,
        "seekableStart" to seekableStart.takeIf { it.isFinite() },
        "seekableEnd" to seekableEnd,
        "liveEdge" to liveEdge.takeIf { it.isFinite() },
        "liveEdgeSource" to if (liveEdge.isFinite() && liveEdge != seekableEnd) "adapter" else "seekable",
        "targetDurationSec" to targetDuration.positive(),
        "targetDurationSource" to when {
            adapterTargetDuration != null -> "adapter"
            targetDuration.isFinite() -> "config"
            else -> "unavailable"
        },
        "requestedOffsetTargetDurations" to minimumDistanceTargetDurations
    )

    /** Returns why the pushback cannot be applied, or null when it can. */
    fun validate(): String? {
        // Checks run in order, so a missing target duration is reported before bad config;
        // duration 6 with distance 3 gives a finite 18 s and passes.
        if (!targetDuration.isFinite()) return "no-target-duration"
        if (minimumDistanceTargetDurations.positive() == null ||
            !(targetDuration * minimumDistanceTargetDurations).isFinite()
        ) return "invalid-config"
        if (!liveEdge.isFinite() || !seekableStart.isFinite() || !currentTime.isFinite()) return "no-range"
        // An edge at or before the seekable start leaves no window to push back into.
        if (liveEdge <= seekableStart) return "no-range"
        return null
    }

    fun recordOffsets() {
        // With edge 120, position 102 and duration 6, this gives an offset of 18 s, or 3 target
        // durations.
        diagnostics["initialOffsetSec"] = (liveEdge - currentTime).round()
        diagnostics["initialOffsetTargetDurations"] =
            ((liveEdge - currentTime) / targetDuration).round()
        diagnostics["requestedOffsetSec"] = (minimumDistanceTargetDurations * targetDuration).round()
    }

    fun resolveStartPosition(): Double? {
        // Offsets are recorded first, so diagnostics hold them even when the resolver returns
        // null.
        recordOffsets()
        return com.zalsalin.optiview.ads.core.resolveLiveStartPushback(
            currentTime, seekableStart, liveEdge, targetDuration, minimumDistanceTargetDurations
        )
    }

    fun recordSeek(target: Double) {
        // windowClamped is true when the target sits nearer the edge than the requested distance:
        // with edge 120 and a distance of 18 s, a target of 105 exceeds 102.
        diagnostics.putAll(
            mapOf(
                "target" to target,
                "rewindSec" to (currentTime - target).round(),
                "rewindTargetDurations" to ((currentTime - target) / targetDuration).round(),
                "targetOffsetSec" to (liveEdge - target).round(),
                "targetOffsetTargetDurations" to ((liveEdge - target) / targetDuration).round(),
                "windowClamped" to (
                    target > liveEdge - minimumDistanceTargetDurations * targetDuration
                    ),
                "method" to "seek"
            )
        )
    }
}

/** [positive] as an extension: null unless finite and above zero. */
private fun Double?.positive(): Double? = positive(this)

/** Rounds to millisecond precision (3 decimals), as [roundToMillis]. */
private fun Double.round(): Double = roundToMillis(this)
