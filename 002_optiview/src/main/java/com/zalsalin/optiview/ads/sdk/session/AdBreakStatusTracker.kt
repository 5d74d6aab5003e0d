/*
 * Tracks one ad break at a time and turns host playback callbacks into AdBreakStatusEvent
 * emissions. Lifecycle calls (warning, activation, completion, reset) replace the whole status.
 * Per-ad calls (start, end, error, time update, slate, waiting, playing) rebuild an ACTIVE status
 * through buildActiveStatus from the shared counters. Elapsed break time is kept in elapsedBaseSec
 * and resolved by currentBreakElapsedSec, and remaining time is derived from it.
 * setAdBreakStatusActive must run before the per-ad calls, because it sets the break duration and
 * start clock that elapsed and remaining values depend on.
 */
package com.zalsalin.optiview.ads.sdk.session

import com.zalsalin.optiview.ads.core.Break
import com.zalsalin.optiview.ads.core.BreakFormat
import com.zalsalin.optiview.ads.core.Clock
import com.zalsalin.optiview.ads.core.SessionDeliveryMode
import com.zalsalin.optiview.ads.core.resolveStatusExternalPlaybackAllowed
import com.zalsalin.optiview.ads.sdk.AdBreakPhase
import com.zalsalin.optiview.ads.sdk.AdBreakStatus
import com.zalsalin.optiview.ads.sdk.AdBreakStatusEvent
import com.zalsalin.optiview.ads.sdk.OptiViewAdsEvent

/**
 * Owns ad-break timing and pod bookkeeping for the session: elapsed time, ad index / total,
 * breakRemainingSec, playback ticking and buffering flags, plus the external-playback state. It emits
 * AdBreakStatusEvent whenever the published status changes.
 *
 * Dedup: [lastAdKey] holds the ad last ended through onAdError so that a following onAdEnded for the
 * same ad is ignored once.
 */
internal class AdBreakStatusTracker(
    private val clock: Clock,
    private val emit: (OptiViewAdsEvent) -> Unit,
    private val effectiveFormatOf: (Break) -> BreakFormat?,
    private val secondsUntilBreak: (breakId: String) -> Int?,
    private val externalPlaybackAllowed: () -> Boolean?,
    private val deliveryMode: () -> SessionDeliveryMode?,
) {
    /**
     * Last published status, stored without derived fields; publishStatus compares new statuses
     * against it and getAdBreakStatus layers live values onto it.
     */
    internal var adBreakStatus: AdBreakStatus = AdBreakStatus(
        phase = AdBreakPhase.IDLE,
        break_ = null,
        ticking = false,
    )

    /**
     * Set by a warning or an activation; onAdPlaybackWaiting and onAdPlaybackPlaying publish only
     * while it is the activated, not yet completed break, and onAdError and onSlateProgress act
     * only when its id matches.
     */
    var activeBreak: Break? = null
        private set

    /**
     * Set only on activation and cleared on completion, so completeAdBreakStatus acts at most once
     * per activation and never for a break that was only warned.
     */
    private var activeBreakId: String? = null

    /** Key of the ad last ended through onAdError; suppresses a repeated end for the same ad. */
    private var lastAdKey: Triple<Int, Int, String?>? = null

    /** Asset id passed to the latest `onAdStarted`. */
    private var startedAdAssetId: String? = null

    /** Index of the current ad within the active break, set by `onAdStarted`. */
    var currentAdIndex: Int? = null
        private set

    /** Total ad count of the active break. */
    var currentAdTotal: Int? = null
        private set

    /** Asset id of the current ad as supplied by the host. */
    var currentAdAssetId: String? = null
        internal set

    /** Ad currently being measured by raw time-update events, independent of reported asset identity. */
    private var adAssetId: String? = null

    /** Break duration (s) captured when the break became active. */
    private var breakRemainingSec: Double? = null

    /** Clock time (ms) when the break became active. */
    private var breakStartMillis: Long? = null

    /** Elapsed break seconds recorded from ad, time-update and slate events. */
    private var elapsedBaseSec: Double = 0.0

    /** Elapsed break seconds captured at `onAdStarted`; offset for time updates of a started ad. */
    private var elapsedAtAdStartSec: Double = 0.0

    /** Elapsed break seconds at which the asset measured by time updates began. */
    private var timeOffsetSec: Double = 0.0

    /** currentTime of latest time-update for the current ad. Null before any time-update. */
    private var lastCurrentTime: Double? = null

    /** duration of latest time-update for the current ad. Null before any time-update. */
    private var lastDuration: Double? = null

    /**
     * Combined with playing in buildActiveStatus as ticking = playing && !buffering.
     */
    private var buffering: Boolean = false

    private var playing: Boolean = false

    /** Slate end time (ms) from the latest slate progress; anchors currentBreakElapsedSec(). */
    private var slateEndMillis: Double? = null

    /** Last derived external-playback state emitted on the event stream. */
    private var lastExternalPlaybackAllowed: Boolean? = null

    /** Delivery mode of the last emitted status; compared in refreshDeliveryMode(). */
    private var lastDeliveryMode: SessionDeliveryMode? = null

    /** Stamps the current delivery-mode snapshot onto a status and derives external-playback state. */
    private fun AdBreakStatus.withDerivedFields(): AdBreakStatus = copy(deliveryMode = deliveryMode()).let { status ->
        resolveStatusExternalPlaybackAllowed(
            gateAllowed = externalPlaybackAllowed(),
            breakActive = status.phase == AdBreakPhase.ACTIVE,
            deliveryMode = status.deliveryMode,
        )?.let { allowed ->
            status.copy(externalPlaybackAllowed = allowed)
        } ?: status
    }

    /** Current status with live remaining / countdown values and derived fields. */
    fun getAdBreakStatus(): AdBreakStatus {
        // Starts from the stored status and replaces only the time-dependent field for the current
        // phase.
        var status = adBreakStatus
        when (status.phase) {
            AdBreakPhase.ACTIVE -> {
                // Uses the live value rather than the stored one, e.g. a budget of 30 s with 12.5
                // s elapsed reports 17.5.
                status = status.copy(breakRemainingSec = currentBreakRemainingSec())
            }
            AdBreakPhase.UPCOMING -> {
                val activeBreakId = activeBreak?.id
                // Null when no break is set or the supplier has no countdown for it.
                status = status.copy(secondsUntilBreak = activeBreakId?.let { secondsUntilBreak(it) })
            }
            else -> {}
        }
        // Derived fields are applied on every read, so delivery mode and external playback reflect
        // the suppliers at call time.
        return status.withDerivedFields()
    }

    /** Remaining break seconds, never negative; null while the break duration is unknown. */
    private fun currentBreakRemainingSec(): Double? = breakRemainingSec?.let {
        // Clamped at zero, e.g. a budget of 30 s with 32 s elapsed gives 0.0.
        maxOf(0.0, it - currentBreakElapsedSec())
    }

    private fun publishStatus(status: AdBreakStatus) {
        // Only these fields are compared, so a status that differs only in breakInfo, deliveryMode
        // or externalPlaybackAllowed is dropped without emission.
        if (adBreakStatus.phase == status.phase &&
            adBreakStatus.format == status.format &&
            adBreakStatus.secondsUntilBreak == status.secondsUntilBreak &&
            adBreakStatus.breakRemainingSec == status.breakRemainingSec &&
            adBreakStatus.adIndex == status.adIndex &&
            adBreakStatus.totalAds == status.totalAds &&
            adBreakStatus.adsRemaining == status.adsRemaining &&
            adBreakStatus.ticking == status.ticking &&
            adBreakStatus.warningSec == status.warningSec
        ) {
            return
        }

        // The stored copy stays underived so later comparisons and getAdBreakStatus start from raw
        // values.
        adBreakStatus = status
        val emittedStatus = status.withDerivedFields()
        // A null resolution leaves the previous known state in place for refreshExternalPlayback
        // to compare against.
        emittedStatus.externalPlaybackAllowed?.let {
            lastExternalPlaybackAllowed = it
        }
        lastDeliveryMode = emittedStatus.deliveryMode
        emit(
            AdBreakStatusEvent(
                status = emittedStatus,
                timestamp = clock.now(),
            ),
        )
    }

    /** Emits the current status when the delivery mode differs from the last emitted one. */
    fun refreshDeliveryMode() {
        val mode = deliveryMode() ?: return
        // A mode that was never emitted counts as SGAI, so a first SGAI reading emits nothing
        // while any other first reading emits.
        if (mode != (lastDeliveryMode ?: SessionDeliveryMode.SGAI)) {
            val updatedStatus = getAdBreakStatus()
            lastDeliveryMode = updatedStatus.deliveryMode
            emit(
                AdBreakStatusEvent(
                    status = updatedStatus,
                    timestamp = clock.now(),
                ),
            )
        }
    }

    /**
     * Re-stamps the current status with refreshed playback/delivery state and emits if the derived
     * external-playback state changed.
     */
    fun refreshExternalPlayback() {
        val allowed = externalPlaybackAllowed()
        // Stops early when resolution yields null, so neither an emission nor a state update
        // happens.
        val resolved = resolveStatusExternalPlaybackAllowed(
            gateAllowed = allowed,
            breakActive = adBreakStatus.phase == AdBreakPhase.ACTIVE,
            deliveryMode = deliveryMode(),
        ) ?: return
        // An unset last state counts as true, so only a resolved false triggers the first
        // emission.
        val shouldEmit = resolved != (lastExternalPlaybackAllowed ?: true)
        if (shouldEmit) {
            val updatedStatus = getAdBreakStatus()
            lastExternalPlaybackAllowed = updatedStatus.externalPlaybackAllowed
            emit(
                AdBreakStatusEvent(
                    status = updatedStatus,
                    timestamp = clock.now(),
                ),
            )
        }
    }

    /**
     * Publishes UPCOMING and sets activeBreak without activeBreakId, so a warned break can still
     * be shown but not completed.
     */
    internal fun onBreakWarning(breakInfo: Break, warningSec: Int, secondsUntil: Int) {
        activeBreak = breakInfo
        publishStatus(
            AdBreakStatus(
                phase = AdBreakPhase.UPCOMING,
                break_ = breakInfo,
                format = effectiveFormatOf(breakInfo),
                secondsUntilBreak = secondsUntil,
                ticking = false,
                warningSec = warningSec,
            ),
        )
    }

    /**
     * Clears the lastAdKey that suppresses the next onAdEnded, so a key left from the previous
     * break cannot swallow an end in this one.
     */
    internal fun setAdBreakStatusActive(breakInfo: Break, breakRemainingSec: Double) {
        lastAdKey = null
        activeBreak = breakInfo
        activeBreakId = breakInfo.id
        this.breakRemainingSec = breakRemainingSec
        // Anchors the clock fallback in currentBreakElapsedSec until an ad or time update supplies
        // an elapsed value.
        breakStartMillis = clock.now()
        elapsedBaseSec = 0.0
        elapsedAtAdStartSec = 0.0
        currentAdAssetId = null
        adAssetId = null
        timeOffsetSec = 0.0
        currentAdIndex = null
        currentAdTotal = null
        lastCurrentTime = null
        lastDuration = null
        buffering = false
        playing = false
        slateEndMillis = null
        publishStatus(
            AdBreakStatus(
                phase = AdBreakPhase.ACTIVE,
                break_ = breakInfo,
                format = effectiveFormatOf(breakInfo),
                breakRemainingSec = this.breakRemainingSec,
                ticking = false,
            ),
        )
    }

    internal fun onAdStarted(breakInfo: Break, index: Int, total: Int, assetId: String? = null) {
        lastAdKey = null
        startedAdAssetId = assetId
        currentAdIndex = index
        currentAdTotal = total
        lastCurrentTime = null
        lastDuration = null
        // Freezes elapsed at ad start as the offset for this ad's time updates; with no earlier
        // data it is clock time since activation, e.g. 4 s after activation both fields become
        // 4.0.
        val elapsed = currentBreakElapsedSec()
        elapsedAtAdStartSec = elapsed
        elapsedBaseSec = elapsed
        buffering = false
        playing = true
        // adsRemaining counts the current ad, so index 0 of 3 reports 3.
        publishStatus(
            buildActiveStatus(breakInfo).copy(
                adIndex = index,
                totalAds = total,
                adsRemaining = total - index,
                ticking = true,
            ),
        )
    }

    /**
     * Builds an ACTIVE status from the stored counters; callers override single fields with copy.
     */
    private fun buildActiveStatus(breakInfo: Break): AdBreakStatus = AdBreakStatus(
        phase = AdBreakPhase.ACTIVE,
        break_ = breakInfo,
        format = effectiveFormatOf(breakInfo),
        breakRemainingSec = currentBreakRemainingSec(),
        adIndex = currentAdIndex,
        totalAds = currentAdTotal,
        adsRemaining = if (currentAdIndex != null && currentAdTotal != null) {
            // Both values were checked non-null in the condition, e.g. index 1 of 3 gives 2.
            currentAdTotal!! - currentAdIndex!!
        } else {
            null
        },
        ticking = playing && !buffering,
    )

    internal fun onAdEnded(breakInfo: Break, index: Int, total: Int, assetId: String? = null) {
        // An end that follows onAdError for the same index and total is consumed once and the key
        // cleared; an asset id of null here matches any stored asset.
        val lastKey = lastAdKey
        val assetMatches = assetId == null || lastKey?.third == assetId
        if (lastKey != null && lastKey.first == index && lastKey.second == total && assetMatches) {
            lastAdKey = null
            return
        }

        val duration = lastDuration
        val currentTime = lastCurrentTime
        // When the measured asset is the reported one, the full ad duration counts as elapsed,
        // e.g. offset 10 s plus duration 15 s gives 25; otherwise the last playhead is used, and
        // with neither the base stays unchanged.
        if (adAssetId == currentAdAssetId && duration != null && duration.isFinite()) {
            elapsedBaseSec = duration + timeOffsetSec
        } else if (currentTime != null) {
            elapsedBaseSec = currentTime + timeOffsetSec
        }
        // currentAdTotal is kept, so later statuses still report the break's ad count.
        currentAdIndex = null
        currentAdAssetId = null
        lastCurrentTime = null
        lastDuration = null
        playing = false
        publishStatus(
            buildActiveStatus(breakInfo).copy(
                breakRemainingSec = currentBreakRemainingSec(),
                adsRemaining = maxOf(0, total - index - 1),
                ticking = false,
            ),
        )
    }

    internal fun onAdError(breakInfo: Break, index: Int?, total: Int?, assetId: String? = null) {
        // Errors outside an ACTIVE phase, or for another break, are ignored.
        if (adBreakStatus.phase != AdBreakPhase.ACTIVE || activeBreak?.id != breakInfo.id) return
        // A started ad's index, total and asset take precedence over the arguments; processing
        // stops when index or total is missing.
        val errIndex = currentAdIndex ?: index ?: return
        val errTotal = (if (currentAdIndex != null) currentAdTotal else total) ?: return
        val errAssetId = if (currentAdIndex != null) startedAdAssetId else assetId
        // Rejects out-of-range indexes, e.g. index 3 with a total of 3.
        if (errIndex < 0 || errIndex >= errTotal) return
        val key = Triple(errIndex, errTotal, errAssetId)
        // A repeated error for the same ad produces no second end.
        if (lastAdKey == key) return
        currentAdTotal = errTotal
        // The key is stored only after onAdEnded returns; stored earlier, onAdEnded would match it
        // and skip the end.
        onAdEnded(breakInfo, errIndex, errTotal, errAssetId)
        lastAdKey = key
    }

    internal fun onAdTimeUpdated(breakInfo: Break, assetId: String, currentTime: Double, duration: Double) {
        // A new asset id rebases the offset: between ads it starts at the current elapsed time,
        // inside a started ad it starts at the elapsed time captured at ad start.
        if (assetId != adAssetId) {
            adAssetId = assetId
            timeOffsetSec = if (currentAdIndex == null) {
                currentBreakElapsedSec()
            } else {
                elapsedAtAdStartSec
            }
        }

        lastCurrentTime = currentTime
        lastDuration = duration
        // Elapsed follows the playhead, e.g. offset 20 s and currentTime 3.5 s give 23.5.
        elapsedBaseSec = timeOffsetSec + currentTime
        buffering = false
        playing = true
        publishStatus(
            buildActiveStatus(breakInfo).copy(
                breakRemainingSec = currentBreakRemainingSec(),
                ticking = true,
            ),
        )
    }

    internal fun onSlateProgress(breakInfo: Break, remainingSec: Double, presenting: Boolean) {
        // Requires an activated break with a known duration that matches this break.
        if (breakRemainingSec == null || activeBreak?.id != breakInfo.id) return
        // Elapsed is captured under the old slate anchor before it moves, so the new anchor cannot
        // pull it below that value.
        elapsedBaseSec = currentBreakElapsedSec()
        // Negative remaining time counts as zero, e.g. now 1000 ms and 5 s remaining give an end
        // of 6000 ms.
        slateEndMillis = clock.now().toDouble() + maxOf(0.0, remainingSec) * 1000.0
        buffering = !presenting
        playing = presenting
        publishStatus(
            buildActiveStatus(breakInfo).copy(
                adsRemaining = adBreakStatus.adsRemaining,
                ticking = presenting,
            ),
        )
    }

    internal fun onAdPlaybackWaiting() {
        // The flags change even without an active break and apply to the next status built.
        buffering = true
        playing = false
        val breakInfo = activeBreak?.takeIf { it.id == activeBreakId } ?: return
        publishStatus(buildActiveStatus(breakInfo).copy(ticking = false))
    }

    internal fun onAdPlaybackPlaying() {
        // Mirrors onAdPlaybackWaiting, so the next built status ticks again.
        buffering = false
        playing = true
        val breakInfo = activeBreak?.takeIf { it.id == activeBreakId } ?: return
        publishStatus(buildActiveStatus(breakInfo).copy(ticking = true))
    }

    internal fun currentBreakElapsedSec(): Double {
        val base = elapsedBaseSec
        // With slate progress known, elapsed follows the slate end time but never drops below elapsedBaseSec.
        slateEndMillis?.let { end ->
            breakRemainingSec?.let { budget ->
                val slateRemaining = maxOf(0.0, (end - clock.now()) / 1000.0)
                // Elapsed is the budget minus slate time left, e.g. 30 s budget with 8 s left
                // gives 22, unless the base is already higher.
                return maxOf(base, budget - slateRemaining)
            }
        }

        // Before any elapsed value or time update exists, fall back to clock time since the break became active.
        val startMs = breakStartMillis
        // Uses the clock only while no elapsed value or time update exists, e.g. activation 2500
        // ms ago gives 2.5.
        return if (base == 0.0 && startMs != null && lastCurrentTime == null) {
            (clock.now() - startMs) / 1000.0
        } else {
            base
        }
    }

    internal fun completeAdBreakStatus(breakInfo: Break) {
        // Ignores a break that was never activated or is already complete.
        if (activeBreakId != breakInfo.id) return
        activeBreakId = null
        // COMPLETE always reports zero remaining time and zero ads.
        publishStatus(
            AdBreakStatus(
                phase = AdBreakPhase.COMPLETE,
                break_ = breakInfo,
                format = effectiveFormatOf(breakInfo),
                breakRemainingSec = 0.0,
                adsRemaining = 0,
                ticking = false,
            ),
        )
    }

    /**
     * Returns every field to its pre-activation value and publishes IDLE.
     */
    internal fun resetAdBreakStatus() {
        lastAdKey = null
        activeBreak = null
        activeBreakId = null
        breakRemainingSec = null
        breakStartMillis = null
        elapsedBaseSec = 0.0
        elapsedAtAdStartSec = 0.0
        currentAdIndex = null
        currentAdTotal = null
        currentAdAssetId = null
        adAssetId = null
        timeOffsetSec = 0.0
        lastCurrentTime = null
        lastDuration = null
        buffering = false
        playing = false
        slateEndMillis = null
        // Cleared so the next refreshExternalPlayback compares against the default of true.
        lastExternalPlaybackAllowed = null
        publishStatus(
            AdBreakStatus(
                phase = AdBreakPhase.IDLE,
                break_ = null,
                ticking = false,
            ),
        )
    }
}
