/*
 * Measures real watch time from position samples, counting only forward progress and never more
 * than the wall-clock time that passed. markPlaybackStart must be called before track adds
 * anything. beginChannel moves a per-channel baseline so the channel figure restarts from the
 * running total, while reset clears everything.
 */
package com.zalsalin.optiview.ads.core

import kotlin.math.max
import kotlin.math.min

class PlayedTimeTracker(private val clock: Clock) {

    /** Whether playback start has been marked since the last reset. */
    var playbackStarted = false
        private set

    /** Accumulated time spent playing, in ms (survives across channel re-activations). */
    var playedMs = 0.0
        private set

    /** Play time at the start of the current channel, in ms. */
    private var channelStartMs = 0.0

    /**
     * track adds time only when both anchors are set.
     */
    private var lastPositionMs: Double? = null
    private var lastTimeMs: Long? = null

    /** Play time accumulated since the current channel began, in ms. */
    val channelPlayedMs: Double
        get() = playedMs - channelStartMs

    /** Marks playback as started, anchoring the counter at [positionMs]. */
    fun markPlaybackStart(positionMs: Double?) {
        playbackStarted = true
        lastPositionMs = positionMs
        lastTimeMs = clock.now()
    }

    /** Accumulate real play time since the last sample; no-op until playback has started. */
    fun track(currentTime: Double?) {
        if (!playbackStarted) return
        val now = clock.now()
        if (currentTime == null) {
            // A missing position breaks the chain, so the next sample only re-anchors and adds
            // nothing.
            lastPositionMs = null
            lastTimeMs = now
            return
        }
        val last = lastPositionMs
        val lastTime = lastTimeMs
        if (last != null && lastTime != null) {
            val positionDelta = currentTime - last
            val realDelta = (now - lastTime).toDouble()
            // Example: the position moves from 10000 to 11500 while 1000 ms pass, so 1000 is
            // added. A backward seek adds 0.
            playedMs += min(
                max(0.0, positionDelta),
                max(0.0, realDelta),
            )
        }
        lastPositionMs = currentTime
        lastTimeMs = now
    }

    /** Open a fresh per-channel segment: future time counts from the current accumulated total. */
    fun beginChannel() {
        // channelPlayedMs reads 0 right after this call and grows with later samples.
        channelStartMs = playedMs
    }

    fun reset() {
        playbackStarted = false
        playedMs = 0.0
        channelStartMs = 0.0
        lastPositionMs = null
        lastTimeMs = null
    }
}
