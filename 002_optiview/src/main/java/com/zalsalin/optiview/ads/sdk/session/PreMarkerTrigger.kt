/*
 * Arms short-lived watchers once a pre-marker is a few seconds ahead, and reports it when the
 * playhead arrives. refresh decides whether to arm, scheduleWatchers returns one cancel closure,
 * and reset runs it. Every fire path calls reset before reporting, so all watchers are torn down
 * and state.forget runs ahead of state.reached.
 */
package com.zalsalin.optiview.ads.sdk.session

import com.zalsalin.optiview.ads.core.PlayerAdapter
import com.zalsalin.optiview.ads.core.PlayerAdapterEvent
import com.zalsalin.optiview.ads.core.PreMarkerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Calls [onReached] when the playhead reaches the next pre-marker held in [state].
 *
 * Once the marker is within [PRE_MARKER_WINDOW_SEC] (scaled by the playback rate),
 * several watchers run together:
 *  - a frame-rate [PlayerAdapter.watchFrames] stream,
 *  - a [PlayerAdapter.watchPosition] wake [PRE_MARKER_TIMER_LEAD_SEC] before the
 *    marker, and
 *  - a coroutine timer, used only when no position wake was set up.
 *
 * Whichever fires first re-checks the playhead, cancels every watcher and reports
 * the marker as reached only if playback is running and still near the marker.
 * A pause or seek cancels the watchers.
 *
 * Clock model. The pre-marker timeline uses the clock of [PreMarkerState.nowSec];
 * [refresh] snapshots its offset from the player's `currentTime` (`clockOffset`)
 * and every check adds it to `currentTime`.
 */
internal class PreMarkerTrigger(
    private val player: PlayerAdapter,
    private val scope: CoroutineScope,
    private val state: PreMarkerState,
    private val onReached: () -> Unit,
) {
    /**
     * Id of the break whose watchers are armed, or null when none are armed; refresh compares
     * against it so it does not re-arm the same break.
     */
    private var pendingBreakId: String? = null
    /**
     * Cancel closure from scheduleWatchers; it is non-null exactly while pendingBreakId is set.
     */
    private var cancelWatchers: (() -> Unit)? = null
    /**
     * Offset of the pre-marker clock from the player's `currentTime`, snapshot at
     * each [refresh]. Adding it to `currentTime` yields the clock the pre-marker
     * timeline is authored in.
     */
    private var clockOffset: Double = 0.0

    /** Playback rate used to scale the time windows: the player's rate when positive, else 1x. */
    fun effectiveRate(): Double =
        player.playbackRate.takeIf { it > 0 } ?: 1.0

    /**
     * Re-evaluates the pre-marker timeline: arms the watchers for the next marker
     * when it is close enough ahead and playback is running, otherwise cancels them.
     */
    fun refresh() {
        val nowSec = state.nowSec
        // Offset is refreshed only when the state has a clock; otherwise the last offset stays.
        // Example: nowSec 100 with currentTime 40 gives offset 60.
        if (nowSec != null) clockOffset = nowSec.toDouble() - player.currentTime
        val next = state.next
        // Example: at rate 2 the window is 6 s, so a marker at 105 with the clock at 100 (eta 5)
        // is imminent, while at rate 1 (window 3 s) it is not.
        val imminent = next?.takeIf { (_, startSec) ->
            val eta = startSec.toDouble() - (player.currentTime + clockOffset)
            !player.paused && eta > 0 && eta <= PRE_MARKER_WINDOW_SEC * effectiveRate()
        }
        if (imminent == null) {
            reset(); return
        }
        // Same break already armed, so the running watchers are kept rather than restarted on
        // every refresh.
        if (pendingBreakId == imminent.first) return
        // A different break is now imminent, so the old watchers are torn down before new ones are
        // armed.
        reset()
        pendingBreakId = imminent.first
        cancelWatchers = scheduleWatchers(imminent.first, imminent.second.toDouble())
    }

    private fun scheduleWatchers(breakId: String, startSec: Double): () -> Unit {
        fun fire() {
            // Report the marker only when not paused and the playhead is still close to
            // it (up to the rate-scaled late grace behind, half a second ahead); any
            // other wake just cancels the watchers.
            val eta = startSec - (player.currentTime + clockOffset)
            // Example at rate 1: eta -0.2 lies within -0.25 to 0.5 and is reported; eta 0.6 only
            // cancels the watchers.
            val inWindow = !player.paused &&
                eta >= -PRE_MARKER_LATE_GRACE_SEC * effectiveRate() &&
                eta <= effectiveRate() * 0.5
            // Reset runs before reporting, so a refresh triggered from onReached finds nothing
            // pending and all watchers are already cancelled.
            reset()
            if (inWindow) {
                state.reached(breakId)
                onReached()
            }
        }

        // Frame interval measured from consecutive samples.
        var lastSampleSec = Double.NaN
        // The frame watch may return null, which is why its cancel is invoked null-safely. The
        // first sample has a NaN interval, which fails both checks and falls back to 0.04.
        val cancelFrames = player.watchFrames { sample ->
            val dt = sample - lastSampleSec
            // Use the measured interval only when it looks like a frame step;
            // otherwise assume 40 ms.
            val liveDt = if (dt > 0 && dt < 0.25) dt else 0.04
            lastSampleSec = sample
            // Fire when the marker falls within one and a half frames of this sample.
            if (sample + clockOffset + liveDt * 1.5 >= startSec) fire()
        }
        // Wake shortly before the marker by position; fall back to a timer when no
        // position watch was set up.
        val timerDelaySec = startSec - (player.currentTime + clockOffset) - PRE_MARKER_TIMER_LEAD_SEC
        // Example: marker 105 with the clock at 102 gives a delay of 2.92 s; the wake position is
        // converted back to player time by subtracting clockOffset.
        val positionCancel = if (timerDelaySec > 0) {
            player.watchPosition(startSec - clockOffset - PRE_MARKER_TIMER_LEAD_SEC) { fire() }
        } else null
        // The delay is in media seconds, so the timer waits it divided by the rate. When
        // timerDelaySec is not positive, delay returns at once and fire runs immediately.
        val timerJob = if (positionCancel == null) {
            scope.launch { delay((timerDelaySec / effectiveRate() * 1_000).toLong()); fire() }
        } else null

        // A pause or seek invalidates the prime — re-evaluate on the next refresh.
        val onPlayback: (Any?) -> Unit = { reset() }
        // The same lambda instance is registered for both events, so the off calls in the cancel
        // closure remove exactly these listeners.
        player.on(PlayerAdapterEvent.PAUSE, onPlayback)
        player.on(PlayerAdapterEvent.SEEKED, onPlayback)

        return {
            cancelFrames?.invoke()
            positionCancel?.invoke()
            timerJob?.cancel()
            player.off(PlayerAdapterEvent.PAUSE, onPlayback)
            player.off(PlayerAdapterEvent.SEEKED, onPlayback)
        }
    }

    /** Cancels every watcher, clears the pending break and makes [state] forget it. */
    fun reset() {
        cancelWatchers?.invoke()
        cancelWatchers = null
        pendingBreakId = null
        // state.forget runs even when nothing was armed, such as when refresh finds no imminent
        // marker.
        state.forget()
    }
}
