/*
 * Decides when VOD playback counts as started and tells the break scheduler. start arms it only
 * for MEDIATIME manifests, and check marks the start once the player is ready, at a finite time,
 * and shows intent to play. An immediate pre-roll found at start is recorded in SessionState, and
 * content is held for it only if playback is still at the start. After the first mark, each
 * onPlaying marks the start again, and reset disarms everything.
 */
package com.zalsalin.optiview.ads.sdk.session

import com.zalsalin.optiview.ads.core.Break
import com.zalsalin.optiview.ads.core.BreakManifest
import com.zalsalin.optiview.ads.core.Timebase
import com.zalsalin.optiview.ads.core.hasImmediatePreRoll
import com.zalsalin.optiview.ads.core.preRollDelay

internal class VodPlaybackStart(
    private val state: SessionState,
    private val deps: SessionStarterDeps,
) {
    var active: Boolean = false
        private set

    private var playbackStarted: Boolean = false
    private var wasPlaying: Boolean = false
    private var pendingPreRoll: Break? = null

    fun start(manifest: BreakManifest): Boolean {
        active = manifest.timebase == Timebase.MEDIATIME
        if (active) {
            playbackStarted = false
            wasPlaying = !deps.player.paused
            // The first break with a zero pre-roll delay is used, and only when the manifest also
            // reports an immediate pre-roll.
            pendingPreRoll = manifest.breaks.find { it.preRollDelay == 0.0 }?.takeIf { manifest.hasImmediatePreRoll() }
            state.heldImmediatePreRollId = pendingPreRoll?.id
            state.heldPreRollWaitStartedAtMs = pendingPreRoll?.let { deps.clock.now() }
            deps.breakScheduler.clearPlaybackStart()
            // Checking right away lets an already ready, playing player start without waiting for
            // onPlaying.
            check()
        }
        return active
    }

    fun onPlaying() {
        if (!active) return
        wasPlaying = true
        if (playbackStarted) {
            deps.breakScheduler.markPlaybackStart()
            return
        }
        check()
    }

    /** Returns false while playback is not yet ready to be marked as started. */
    fun check(): Boolean {
        if (!active || playbackStarted) return true
        val player = deps.player
        val hasIntentToPlay = pendingPreRoll != null || wasPlaying || !player.paused
        // For example, a ready player that is paused, never played and has no pending pre-roll
        // returns false here.
        if (!player.playbackReady || !player.currentTime.isFinite() || !hasIntentToPlay) return false
        playbackStarted = true
        val held = pendingPreRoll
        // Only hold content for the pre-roll while still at the start of the content.
        if (held != null && player.currentTime <= 0.5) {
            holdContentForPreRoll(state, deps, held)
            state.heldPreRollArmed = true
        } else {
            state.heldImmediatePreRollId = null
            state.heldPreRollWaitStartedAtMs = null
        }
        deps.breakScheduler.markPlaybackStart()
        return true
    }

    fun clearPreRoll() {
        pendingPreRoll = null
    }

    fun reset() {
        active = false
        playbackStarted = false
        wasPlaying = false
        pendingPreRoll = null
    }
}
