/*
 * Checks two session rules. The first is that ad playing and waiting change only the status of the
 * break that was activated, not of one just warned of or already completed. The second is that a
 * pre-marker trigger falling back to its timer fires when media time, not wall time, reaches the
 * marker at playback rate 2.
 */
package com.zalsalin.optiview.ads.sdk.session

import com.zalsalin.optiview.ads.core.Break
import com.zalsalin.optiview.ads.core.Clock
import com.zalsalin.optiview.ads.core.PlayerAdapter
import com.zalsalin.optiview.ads.core.PlayerAdapterEvent
import com.zalsalin.optiview.ads.core.PreMarkerState
import com.zalsalin.optiview.ads.sdk.AdBreakPhase
import com.zalsalin.optiview.ads.sdk.AdBreakStatus
import com.zalsalin.optiview.ads.sdk.AdBreakStatusEvent
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test

/** Rules the session's break playback and status rest on. */
class SessionRulesTest {
    @Test
    fun adWaitingAndPlayingMoveOnlyTheActivatedBreak() {
        val published = mutableListOf<AdBreakStatus>()
        // The fixed clock makes timestamps constant, published statuses are collected in order,
        // and the other four suppliers all return null.
        val tracker = AdBreakStatusTracker(
            object : Clock { override fun now() = 0L },
            { published += (it as AdBreakStatusEvent).status },
            { null }, { null }, { null }, { null },
        )
        val playing = Break("a", 0.0, 10.0)
        tracker.setAdBreakStatusActive(playing, 10.0)
        tracker.onAdPlaybackPlaying()
        // Playing on the activated break publishes it as ACTIVE and ticking.
        assertEquals(AdBreakPhase.ACTIVE to true, published.last().let { it.phase to it.ticking })
        // A later break only warned of, and then a completed one, keep their phase.
        tracker.onBreakWarning(Break("b", 30.0, 10.0), 5, 4)
        tracker.onAdPlaybackWaiting()
        assertEquals(AdBreakPhase.UPCOMING, published.last().phase)
        // Once "a" is completed, playing republishes COMPLETE rather than moving it back to
        // ACTIVE.
        tracker.completeAdBreakStatus(playing)
        tracker.onAdPlaybackPlaying()
        assertEquals(AdBreakPhase.COMPLETE, published.last().phase)
    }

    @Test
    fun atRate2ThePreMarkerTimerReportsTheMarkerAsItArrives() = runBlocking {
        // A player at rate 2 with no frame or position watch, so the trigger falls back to its timer.
        val startedNs = System.nanoTime()
        val player = object : PlayerAdapter {
            override var playbackRate = 2.0
            // Media time runs at twice wall time: after 2 s of wall time it reads 4.0.
            override val currentTime get() = (System.nanoTime() - startedNs) / 1e9 * playbackRate
            override val duration = 60.0
            override val paused = false
            override var muted = false
            override var volume = 1.0
            override val programDateTime: Long? = null
            override fun pause() {}
            override fun play() {}
            override fun seek(time: Double) {}
            override fun load(url: String) {}
            override fun on(event: PlayerAdapterEvent, handler: (Any?) -> Unit) {}
            override fun off(event: PlayerAdapterEvent, handler: (Any?) -> Unit) {}
            override fun destroy() {}
        }
        val state = PreMarkerState()
        // The marker sits at 4,000 ms of media time.
        state.offer("m", 4_000.0, player.currentTime * 1_000.0 - 4_000.0)
        val reachedAt = CompletableDeferred<Double>()
        // The callback records the media time at which the trigger fires.
        PreMarkerTrigger(player, this, state) { reachedAt.complete(player.currentTime) }.refresh()
        // At rate 2 the marker is reached after about 2 s of wall time; a timer that waited 4 s of
        // wall time would see about 8.0, well outside the 0.5 tolerance.
        assertEquals(4.0, withTimeout(5_000) { reachedAt.await() }, 0.5)
    }
}
