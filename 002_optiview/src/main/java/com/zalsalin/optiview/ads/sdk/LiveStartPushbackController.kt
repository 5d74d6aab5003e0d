/*
 * Starts a live stream behind its live edge once, after playback is ready. start() asks the engine
 * for a start offset and listens for PLAYING and TIMEUPDATE. Each event runs tryStartPushback,
 * which waits until the player is playing, ready and known to be live or VOD. It then removes the
 * listeners and either reports the engine offset, reports a skip, or seeks back. A pending seek is
 * settled in reportLanding by SEEKED, a five-second watchdog or a failed seek, while stop() bumps
 * a generation counter so older attempts settle silently.
 */
package com.zalsalin.optiview.ads.sdk

import com.zalsalin.optiview.ads.core.PlayerAdapter
import com.zalsalin.optiview.ads.core.PlayerAdapterEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Math.rint rounds to the nearest integer with ties to even, so the result keeps three decimals:
 * 12.3456 becomes 12345.6, rounds to 12346 and gives 12.346.
 */
internal fun roundToMillis(value: Double): Double = Math.rint(value * 1000.0) / 1000.0

// Rejects non-finite positions and ones a day or more ahead of the playhead.
private fun plausibleTime(player: PlayerAdapter, value: Double?): Double? {
    if (value != null) {
        // With currentTime 100, a value of 86500 is exactly a day ahead and is rejected. A NaN
        // currentTime makes the comparison false, so every value is then rejected.
        if (value.isFinite() && value - player.currentTime < 86400.0) {
            return value
        }
        return null
    }
    return null
}

/**
 * A null enabled flag counts as off.
 */
fun isLiveStartPushbackEnabled(config: LiveStartPushbackConfig): Boolean = config.enabled == true

// The engine already began behind live at the requested offset: reports the start event and
// its landing without any seek.
private fun reportStartOffset(
    calc: LiveStartPushbackCalculator,
    diagnose: (String, String, Map<String, Any?>) -> Unit,
) {
    val td = calc.targetDuration
    val edge = calc.liveEdge
    // With td 6, distance 5, edge 1000 and current 968, the target is 970 and behind is 32
    // (5.333xTD). errorSec is then -2, meaning the playhead sits two seconds further back than the
    // target.
    val target = edge - calc.minimumDistanceTargetDurations * td
    val behind = edge - calc.currentTime
    val attrs = calc.diagnostics + mapOf(
        "target" to roundToMillis(target),
        "rewindSec" to 0.0,
        "rewindTargetDurations" to 0.0,
        "targetOffsetSec" to roundToMillis(calc.minimumDistanceTargetDurations * td),
        "targetOffsetTargetDurations" to roundToMillis(calc.minimumDistanceTargetDurations),
        "windowClamped" to false,
        "method" to "start-offset",
    )
    // The initial and requested offset figures are read from calc.diagnostics. Rewind is fixed at
    // zero because no seek happens on this path.
    diagnose(
        "DA-LIVE-START-PUSHBACK",
        "Live start: TD=${td}s, began ${attrs["initialOffsetSec"]}s " +
            "(${attrs["initialOffsetTargetDurations"]}xTD) behind live via the engine start offset, " +
            "requested=${attrs["requestedOffsetSec"]}s (${calc.minimumDistanceTargetDurations}xTD), no seek",
        attrs,
    )
    val behindTargetDurations = behind / td
    diagnose(
        "DA-LIVE-START-PUSHBACK-LANDED",
        "Live start landing: TD=${td}s, offset=${roundToMillis(behind)}s " +
            "(${roundToMillis(behindTargetDurations)}xTD), start-offset",
        attrs + mapOf(
            "reason" to "start-offset",
            "landed" to calc.currentTime,
            "liveEdgeAtLanding" to calc.liveEdge,
            "landedOffsetSec" to roundToMillis(behind),
            "landedOffsetTargetDurations" to roundToMillis(behindTargetDurations),
            "errorSec" to roundToMillis(calc.currentTime - target),
        ),
    )
}

/**
 * This is null when the seekable end is missing, non-finite, or a day or more ahead of the
 * playhead.
 */
internal fun seekableEndOf(player: PlayerAdapter): Double? = plausibleTime(player, player.seekableEnd)

// The furthest plausible live position: the positive live edge or the seekable end, whichever is later.
internal fun edgeOf(player: PlayerAdapter): Double? {
    val seekableEnd = plausibleTime(player, player.seekableEnd)
    // Only a finite, positive live edge counts, so a zero or negative edge falls back to the
    // seekable end. With live edge 100 and seekable end 102, the result is 102.
    val liveEdge = player.liveEdge?.takeIf { it.isFinite() && it > 0.0 }
    val edge = plausibleTime(player, liveEdge)
    if (edge != null) {
        return if (seekableEnd != null) maxOf(edge, seekableEnd) else edge
    }
    return seekableEnd
}

/**
 * Returns null for null, NaN, infinite, zero or negative input. start() uses it to pick a usable
 * target duration and distance.
 */
internal fun positive(value: Double?): Double? {
    if (value != null) {
        if (value.isFinite() && value > 0.0) {
            return value
        }
        return null
    }
    return null
}

/// One-shot live-start pushback: once playback is ready on a live stream, starts it
/// behind the live edge, either through the engine start offset requested in `start()`
/// or through a backward seek. Lifecycle is driven via `start()`/`stop()`. Events are
/// fired through [diagnose] (a `diagnose(reason, message, attrs)` callback).
internal class LiveStartPushbackController(
    private val player: PlayerAdapter,
    private val config: LiveStartPushbackConfig,
    private val scope: CoroutineScope,
    private val blocked: () -> Boolean,
    private val setSeeking: (Boolean) -> Unit,
    private val diagnose: (String, String, Map<String, Any?>) -> Unit,
) {
    /**
     * Read once, so both the report-only path in tryStartPushback and the offset request in
     * start() follow this value.
     */
    private val enabledAtCreation = isLiveStartPushbackEnabled(config)

    // Mutable state is guarded by this controller's monitor.
    private var active = false
    /**
     * This becomes true once PLAYING has fired or start() found the player unpaused and ready.
     * TIMEUPDATE alone never sets it.
     */
    private var readyAtStart = false
    /**
     * Holds the result of requestLiveStartOffset. While it is true, the engine offset is cleared
     * again when the attempt begins or in stop().
     */
    private var offsetRequested = false
    /**
     * Non-null only while a seek attempt is pending. Invoking it ends that attempt and nulls
     * itself, which keeps reportLanding to at most one report.
     */
    private var cancelAction: (() -> Unit)? = null

    // Attempt generation. stop() bumps it, retiring any in-flight attempt so a superseded
    // attempt can neither reach the engine (seekExact) nor report a landing.
    @Volatile
    private var generation = 0

    /**
     * The lambda's this is the controller, so setting the flag and checking the gates happen under
     * one lock. tryStartPushback re-enters the same monitor.
     */
    private val onPlaying: (Any?) -> Unit = {
        synchronized(this) {
            readyAtStart = true
            tryStartPushback()
        }
    }

    /**
     * Retries the gates on every time update, but it can only proceed once readyAtStart is already
     * true.
     */
    private val onTimeUpdate: (Any?) -> Unit = { tryStartPushback() }

    @Synchronized
    private fun tryStartPushback() {
        // Each early return keeps both listeners registered, so a later PLAYING or TIMEUPDATE can
        // retry.
        if (!active || !readyAtStart || blocked()) return
        if (player.paused) {
            return
        }
        // Playback readiness gate: engine playback-ready signal.
        if (!player.playbackReady) {
            return
        }
        // The engine's live flag wins; otherwise an infinite duration means live, a finite one VOD.
        val isLive = player.isLive ?: when {
            player.duration == Double.POSITIVE_INFINITY -> true
            player.duration.isFinite() -> false
            else -> return // ambiguous duration: wait for a later event
        }
        // Captured before offsetRequested is cleared below, because the start-offset branch needs
        // the original value.
        val requested = offsetRequested

        // Tear down the one-shot pieces first.
        active = false
        player.off(PlayerAdapterEvent.PLAYING, onPlaying)
        player.off(PlayerAdapterEvent.TIMEUPDATE, onTimeUpdate)
        // Playback began: clear the engine start offset requested in start().
        if (offsetRequested) player.requestLiveStartOffset(null, null)
        offsetRequested = false

        if (!isLive) return

        // The two tags are added to the calculator's diagnostics, so every report built from that
        // map carries them.
        val calc = LiveStartPushbackCalculator(player, config).also {
            it.diagnostics["enabledBy"] = "config"
            it.diagnostics["startOffsetRequested"] = requested
        }
        val invalid = calc.validate()
        // With the feature off the attempt is only reported.
        if (!enabledAtCreation) {
            if (invalid == null) calc.recordOffsets() // the report includes the offsets
            reportSkipped("disabled", calc.diagnostics)
            return
        }
        if (invalid != null) {
            reportSkipped(invalid, calc.diagnostics)
            return
        }
        // The check below allows 0.25 s of slack. With td 6 and distance 5 the threshold is 29.75
        // s, so a playhead 29.8 s behind live takes the start-offset path without a seek.
        val target = calc.resolveStartPosition()
        // The engine already began at the requested offset: report the start-offset path
        // and skip the manual seek entirely.
        if (requested &&
            calc.liveEdge - calc.currentTime >=
            calc.targetDuration * calc.minimumDistanceTargetDurations - 0.25
        ) {
            reportStartOffset(calc, diagnose)
            return
        }
        if (target == null) {
            // This check has no slack: at least the full distance behind live is already-behind,
            // and anything less is no-backward-target.
            val reason = if (
                calc.liveEdge - calc.currentTime >=
                calc.targetDuration * calc.minimumDistanceTargetDurations
            ) "already-behind"
            else "no-backward-target"
            reportSkipped(reason, calc.diagnostics)
            return
        }
        // The seek is recorded into the diagnostics before seekToStart, whose start event carries
        // those attributes.
        calc.recordSeek(target)
        seekToStart(target, calc.targetDuration, calc.diagnostics)
    }

    // Fires the start event (flipping the host seek guard, arming the watchdog, issuing the
    // seek). A seek that throws IllegalStateException settles the attempt as "seek-failed"
    // instead of propagating.
    private fun seekToStart(target: Double, td: Double, startAttrs: Map<String, Any?>) {
        // Captured under the caller's lock. The listener, the watchdog and the seek below compare
        // against it, so stop() can retire all three.
        val gen = generation
        setSeeking(true)
        // A SEEKED of this attempt's generation reports the landing.
        val seeked: (Any?) -> Unit = {
            if (gen == generation) reportLanding("seeked", target, td, startAttrs, gen)
        }
        // If no SEEKED of this generation arrives within five seconds, this settles the attempt as
        // no-event. It waits for the controller's lock in reportLanding.
        val watchdog: Job = scope.launch {
            delay(5_000L)
            reportLanding("no-event", target, td, startAttrs, gen)
        }
        // Installed before the listener and the seek, so any settlement finds it set, including a
        // SEEKED raised during seekExact itself. setSeeking(false) releases the guard raised
        // above.
        cancelAction = {
            cancelAction = null
            watchdog.cancel()
            player.off(PlayerAdapterEvent.SEEKED, seeked)
            setSeeking(false)
        }
        // Registered before seekExact, so a SEEKED fired synchronously by the seek is still
        // caught.
        player.on(PlayerAdapterEvent.SEEKED, seeked)
        diagnose(
            "DA-LIVE-START-PUSHBACK",
            "Live start: TD=${td}s, offset=${startAttrs["initialOffsetSec"]}s " +
                "(${startAttrs["initialOffsetTargetDurations"]}xTD), " +
                "requested=${startAttrs["requestedOffsetSec"]}s " +
                "(${startAttrs["requestedOffsetTargetDurations"]}xTD), " +
                "rewind=${startAttrs["rewindSec"]}s " +
                "(${startAttrs["rewindTargetDurations"]}xTD), target=${target}s",
            startAttrs,
        )
        // stop() can retire this attempt while DA-LIVE-START-PUSHBACK emits; the seek
        // must then not happen.
        if (gen == generation) {
            try {
                // Only IllegalStateException settles the attempt here. Any other exception
                // propagates, and the watchdog still settles the attempt later.
                player.seekExact(target)
            } catch (_: IllegalStateException) {
                reportLanding("seek-failed", target, td, startAttrs, gen)
            }
        }
    }

    // Settles an attempt at most once: only the current generation with a pending cancel
    // action reports, and reporting tears the attempt down.
    @Synchronized
    private fun reportLanding(
        reason: String,
        target: Double,
        td: Double,
        startAttrs: Map<String, Any?>,
        gen: Int,
    ) {
        // A second call for the same attempt, or a call after stop(), finds a moved generation or
        // a null cancelAction and returns.
        val cancel = cancelAction
        if (gen != generation || cancel == null) return
        cancel()
        // The landed position is only meaningful after an actual seek.
        val current = player.currentTime
        // no-event and seek-failed report no landed position, so their offset and error figures
        // are null. The live edge is still recorded for them.
        val landed = if (reason == "seeked" && current.isFinite()) current else null
        val edge = edgeOf(player)
        // Without both a landed position and a live edge there is no behind-live figure.
        val landedOffset = landed?.let { edge?.minus(it) }
        // For example, with edge 1000, landed 970, td 6 and target 970, the offset is 30 s (5xTD)
        // and errorSec is 0.
        diagnose(
            "DA-LIVE-START-PUSHBACK-LANDED",
            "Live start landing: TD=${td}s, " +
                "offset=${landedOffset?.let(::roundToMillis)}s " +
                "(${landedOffset?.div(td)?.let(::roundToMillis)}xTD), $reason",
            startAttrs + mapOf(
                "reason" to reason,
                "landed" to landed,
                "liveEdgeAtLanding" to edge,
                "landedOffsetSec" to landedOffset?.let(::roundToMillis),
                "landedOffsetTargetDurations" to landedOffset?.div(td)?.let(::roundToMillis),
                "errorSec" to landed?.let { roundToMillis(it - target) },
            ),
        )
    }

    private fun reportSkipped(
        reason: String,
        snapshot: Map<String, Any?>,
    ) {
        // Any figure the calculator never put in the snapshot appears as "null" in the message
        // text.
        diagnose(
            "DA-LIVE-START-PUSHBACK-SKIPPED",
            "Live start unchanged: $reason, TD=${snapshot["targetDurationSec"]}s, " +
                "offset=${snapshot["initialOffsetSec"]}s " +
                "(${snapshot["initialOffsetTargetDurations"]}xTD)",
            snapshot + ("reason" to reason),
        )
    }

    @Synchronized
    fun start() {
        // Supersede any attempt still in flight so its queued completion can neither
        // double-fire nor re-arm on top of this one.
        stop()
        // Set before the immediate tryStartPushback below, so a player that is already playing can
        // start the attempt within this call.
        active = true
        readyAtStart = !player.paused && player.playbackReady
        // Ask the engine to begin behind live by the configured distance in target durations.
        offsetRequested = if (enabledAtCreation && positive(config.minimumDistanceTargetDurations) != null) {
            val td = positive(player.targetDuration) ?: positive(config.targetDurationSeconds)
            player.requestLiveStartOffset(config.minimumDistanceTargetDurations, td)
        } else {
            false
        }
        // Both listeners are added after stop() removed any earlier ones, so each is registered
        // once.
        player.on(PlayerAdapterEvent.PLAYING, onPlaying)
        player.on(PlayerAdapterEvent.TIMEUPDATE, onTimeUpdate)
        tryStartPushback()
    }

    @Synchronized
    fun stop() {
        // Bumped before cancelAction runs, so a watchdog or SEEKED already queued sees a stale
        // generation and returns.
        generation++ // any attempt still in flight is superseded from here on
        active = false
        player.off(PlayerAdapterEvent.PLAYING, onPlaying)
        player.off(PlayerAdapterEvent.TIMEUPDATE, onTimeUpdate)
        if (offsetRequested) {
            // Clear the engine start offset requested in start().
            player.requestLiveStartOffset(null, null)
        }
        // Unregisters SEEKED, cancels the watchdog and calls setSeeking(false) without reporting a
        // landing.
        cancelAction?.invoke() // tear down an in-flight attempt (releases the guard)
    }
}
