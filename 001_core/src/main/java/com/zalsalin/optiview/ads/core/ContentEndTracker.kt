/*
 * Infers the end of non-live content from the player's playhead and detects replays. mark stores
 * the position where content ended, and isReplay treats any position more than one second before
 * that mark as a replay. check is polled repeatedly and delegates to infer. infer keeps a sampled
 * position and time across calls, so it can spot a playhead stuck in the final second. resetSample
 * clears that sample whenever stall detection does not apply, and this restarts the stall timer.
 */
package com.zalsalin.optiview.ads.core

import kotlin.math.absoluteValue

public class ContentEndTracker(
    private val player: PlayerAdapter,
    private val clock: Clock,
    private val diagnose: ((String, String, Map<String, Any?>) -> Unit)?,
) {
    public fun mark(position: Double) {
        markedPosition = position
        resetSample()
    }

    public fun isReplay(
        position: Double,
        playbackStart: Boolean = false,
    ): Boolean {
        // If the position is non-finite, or nothing has been marked yet, the result is just the
        // playbackStart flag.
        if (!position.isFinite()) return playbackStart
        if (!markedPosition.isFinite()) return playbackStart
        // Example: with a mark at 600.0, position 598.5 counts as a replay, but 599.5 does not.
        return position < markedPosition - 1.0
    }

    public fun resetSample() {
        sampledPosition = Double.NaN
    }

    private var markedPosition: Double = Double.NaN
    private var sampledPosition: Double = Double.NaN
    private var sampledTime: Long = 0

    public fun isPostRollApproaching(
        delay: Double,
        preloadAheadSeconds: Int,
    ): Boolean {
        val duration = player.duration
        val position = player.currentTime
        // Example: duration 600, position 590 and delay 2 give 12. That is approaching only when
        // preloadAheadSeconds is 12 or more.
        val candidateStart = duration - position + delay
        return player.isLive == false &&
            duration.isFinite() &&
            duration > 0.0 &&
            position.isFinite() &&
            position >= 0.0 &&
            position < duration &&
            candidateStart > 0.0 &&
            candidateStart <= preloadAheadSeconds.toDouble()
    }

    public fun check(
        ended: Boolean,
        stable: Boolean,
        hasPendingEnd: Boolean,
        onReplay: () -> Unit,
        onEnd: () -> Unit,
    ) {
        val replay = ended && stable && isReplay(player.currentTime)
        if (replay) onReplay()

        // An ended state that is not a replay blocks inference.
        val eligible = !(ended && !replay) && stable && hasPendingEnd

        // infer runs even when not eligible, so that it resets the stall sample.
        val trigger = infer(player, clock.now(), eligible) ?: return
        onEnd()
        diagnose?.also {
            it(
                "DA-CONTENT-END-INFERRED",
                "Content playback end inferred from playhead",
                mapOf(
                    "currentTime" to player.currentTime,
                    "duration" to player.duration,
                    "trigger" to trigger,
                ),
            )
        }
    }

    public fun infer(
        player: PlayerAdapter,
        now: Long,
        eligible: Boolean,
    ): String? {
        val position = player.currentTime
        val duration = player.duration
        val durationKnown = duration.isFinite() && duration > 0.0 && position.isFinite()
        val threshold = if (player.paused) 0.05 else 0.25
        if (!eligible ||
            player.isLive != false ||
            !durationKnown
        ) {
            resetSample()
            return null
        }
        // Example: while playing with duration 600, any position from 599.75 onward returns
        // past-end.
        if (position >= duration - threshold) return "past-end"
        if (player.paused || position < duration - 1.0) {
            resetSample()
            return null
        }
        // A move of 0.05s or more restarts the sample; if the playhead stays put for 2000 ms of
        // clock time, infer returns stalled-at-end.
        if (!sampledPosition.isFinite() || (position - sampledPosition).absoluteValue >= 0.05) {
            sampledPosition = position
            sampledTime = now
        }
        return if (now - sampledTime >= 2_000L) {
            "stalled-at-end"
        } else {
            null
        }
    }
}
