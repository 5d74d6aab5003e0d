/*
 * Moves playback from content to a separate SSB stream while external playback is allowed, then
 * puts the previous content back when external playback ends or the switch fails. onAllowed
 * snapshots the current source, position and pause state into an SsbSwitchState on the shared
 * SessionState, tears down ad pipelines and loads the SSB stream. Player events and delayed jobs
 * then move the phase from SWITCHING to ACTIVE or into failSwitch. restore reloads the content,
 * waits for playback, resumes break scheduling and clears the state. Every delayed job and handler
 * re-reads sessionState.ssb, so reset() or a newer switch makes older callbacks return without
 * effect.
 */
package com.zalsalin.optiview.ads.sdk.session

import com.zalsalin.optiview.ads.core.AdBreakSkipReason
import com.zalsalin.optiview.ads.core.AdChannelChangeReason
import com.zalsalin.optiview.ads.core.BreakManifest
import com.zalsalin.optiview.ads.core.DeliveryMode
import com.zalsalin.optiview.ads.core.ExternalPlaybackChange
import com.zalsalin.optiview.ads.core.PlayerAdapterEvent
import com.zalsalin.optiview.ads.core.SessionDeliveryMode
import com.zalsalin.optiview.ads.core.SsbSwitchPhase
import com.zalsalin.optiview.ads.core.buildSsbStreamUrl
import com.zalsalin.optiview.ads.core.resolveSsbRestoreChange
import com.zalsalin.optiview.ads.core.resolveSsbRestorePosition
import com.zalsalin.optiview.ads.core.resolveSsbStream
import com.zalsalin.optiview.ads.core.resolveSsbSwitchPreviousPaused
import com.zalsalin.optiview.ads.sdk.AdChannelChangeEvent
import com.zalsalin.optiview.ads.sdk.SessionConfig
import com.zalsalin.optiview.ads.sdk.effectiveAssetParameterMacros
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The SSB stream switch: when AirPlay is allowed, the player loads the SSB stream, and when
 * external playback ends the previous content is restored. Phases: SWITCHING → ACTIVE →
 * RESTORING → restored, or → FAILED.
 */
internal class SsbSwitchController(
    private val sessionState: SessionState,
    private val sessionStarter: SessionStarter,
    private val deps: SessionStarterDeps,
) {
    /**
     * Kept so the 1.5 s deadline can report the SSB stream URL when external playback never takes
     * over.
     */
    private var ssbStreamUrl: String? = null
    /**
     * Cleared by onAllowed for each new switch; while it is false, an "active" external-playback
     * event is ignored, and once it is true the 15 s load timeout no longer fails the switch.
     */
    private var switchArmed: Boolean = false // set on the first playback signal of a switch
    /**
     * Jobs are not removed when they finish; the set is only emptied by activation, restore and
     * reset, which cancel whatever is still pending.
     */
    private val pendingJobs = mutableSetOf<Job>()
    /**
     * Non-null only while restore waits: a PLAYING event completes it with true, and an exhausted
     * reload retry completes it with false.
     */
    private var reloadDeferred: CompletableDeferred<Boolean>? = null
    /**
     * Counts reloads of the previous source during RESTORING; restore sets it to 1 before its own
     * first reload.
     */
    private var reloadAttempts: Int = 0

    // Player-event handlers, kept so dispose() can unregister them.
    private val externalPlaybackChangeHandler: (Any?) -> Unit
    private val pauseHandler: (Any?) -> Unit
    private val playingHandler: (Any?) -> Unit
    private val errorHandler: (Any?) -> Unit

    /**
     * Handlers are registered as soon as the controller is built, and the same lambda instances
     * are passed to off() in dispose.
     */
    init {
        this.externalPlaybackChangeHandler = { onExternalPlaybackChange(it) }
        this.pauseHandler = { onPauseWhileActive(it) }
        this.playingHandler = { onPlayingSignal(it) }
        this.errorHandler = { onPlayerError(it) }
        deps.player.on(PlayerAdapterEvent.EXTERNALPLAYBACKCHANGE, externalPlaybackChangeHandler)
        deps.player.on(PlayerAdapterEvent.PAUSE, pauseHandler)
        deps.player.on(PlayerAdapterEvent.PLAYING, playingHandler)
        deps.player.on(PlayerAdapterEvent.ERROR, errorHandler)
    }

    // MARK: Start, Activation, and Teardown

    /**
     * On the first playback signal of a switch, activates it if external playback is already on;
     * otherwise gives external playback 1.5 s to take over.
     */
    private fun checkSwitchStart() {
        // Runs on every PLAYING event, but only the first one after onAllowed passes the
        // switchArmed guard.
        val ssb = sessionState.ssb ?: return
        if (ssb.phase != SsbSwitchPhase.SWITCHING || switchArmed) return
        switchArmed = true
        if (deps.player.externalPlaybackState == "active") {
            activateSsbStream(ssb)
            return
        }
        pendingJobs.add(
            deps.scope.launch { delay(SSB_ACTIVE_TIMEOUT_MS); onSwitchDeadline(ssb) })
    }

    /** External playback took over the stream: drop the pending timers and mark the switch ACTIVE. */
    private fun activateSsbStream(ssb: SsbSwitchState) {
        // Cancels the 15 s load timeout and the 1.5 s deadline before the phase changes, so
        // neither can fail an already active switch; the announce job added next is the only one
        // left pending.
        for (j in pendingJobs) j.cancel(); pendingJobs.clear()
        ssb.phase = SsbSwitchPhase.ACTIVE
        ssb.activeAtMs = deps.clock.now()
        // Announce the switch after 3 s; a pause inside that window fails it instead.
        pendingJobs.add(deps.scope.launch { delay(SSB_RECEIVER_PAUSE_WINDOW_MS); announceActiveSwitch(ssb) })
    }

    /** The SSB stream switch failed: report `DA-SSB-SWITCH-FAILED` and restore the previous content. */
    private fun failSwitch(reason: String, trigger: String?, uri: String?) {
        val ssb = sessionState.ssb ?: return
        // A restore is already running, so a second failure report or restore is not started.
        if (ssb.phase == SsbSwitchPhase.RESTORING) return
        deps.diagnose(
            "DA-SSB-SWITCH-FAILED",
            "The SSB stream switch failed: $reason",
            mapOf("reason" to reason, "uri" to uri, "trigger" to trigger))
        // Launched because restore suspends while this is called from non-suspending player
        // callbacks.
        deps.scope.launch { restore("ssb-switch-failed") }
    }

    // MARK: Private Stream and Restore

    /**
     * Reloads the previous (pre-AirPlay) source into the player, seeks to the position from
     * `resolveSsbRestorePosition`, resumes playback unless it was paused, and switches the session
     * back to SGAI.
     */
    private suspend fun reloadPreviousSource(
        ssb: SsbSwitchState,
        manifest: BreakManifest,
        config: SessionConfig,
        generation: Long,
    ): Boolean {
        val player = deps.player
        // Load comes first, because seeking or playing before the previous source is loaded would
        // act on the SSB stream.
        player.load(ssb.previousSource)
        // An infinite duration (live or unknown) is passed as null; a null result skips the seek.
        val position = resolveSsbRestorePosition(ssb.previousLive, ssb.previousPosition, player.duration.takeIf { it.isFinite() })
        if (position != null) player.seek(position)
        if (!ssb.previousPaused) player.play()
        // Always returns true, so restore always goes on to wait for playback once this path runs.
        sessionStarter.switchToSgai(manifest, config, generation, true)
        return true
    }

    // MARK: Jobs and Delivery Mode

    private fun emitDeliveryModeChange(previous: SessionDeliveryMode, next: SessionDeliveryMode) {
        // The effective manifest takes precedence over the session manifest; the same channel id
        // is passed as both the old and the new channel, and a missing manifest URL is sent as an
        // empty string.
        val active = sessionState.effectiveSessionManifest ?: sessionState.sessionManifest; val cid = active?.channelId
        deps.emit(
            AdChannelChangeEvent(
                cid, cid, sessionState.activeEventId,
                AdChannelChangeReason.EXTERNAL_PLAYBACK,
                sessionState.resolvedManifestUrl ?: "",
                previous, next,
                deps.clock.now()))
    }

    // MARK: Player Context

    /**
     * External playback attached or detached: `active` completes a switch waiting for it,
     * `inactive` restores the previous content.
     */
    private fun onExternalPlaybackChange(payload: Any?) {
        val ssb = sessionState.ssb ?: return
        val event = payload as? ExternalPlaybackChange
        // A payload that is not an ExternalPlaybackChange leaves event null, matches neither
        // state, and is ignored.
        if (event?.state == "active") {
            if (ssb.phase != SsbSwitchPhase.SWITCHING || !switchArmed) return
            activateSsbStream(ssb)
            return
        }
        if (event?.state != "inactive") return
        // A restore already in progress handles this detach itself.
        if (ssb.phase == SsbSwitchPhase.RESTORING) return
        deps.scope.launch { restore("external-playback-ended") }
    }

    /** A pause within 3 s of the switch becoming ACTIVE fails the switch. */
    private fun onPauseWhileActive(payload: Any?) {
        // activeAtMs is only set by activateSsbStream, so pauses before activation return here.
        val ssb = sessionState.ssb ?: return
        val activeAtMs = ssb.activeAtMs ?: return
        if (ssb.phase != SsbSwitchPhase.ACTIVE) return
        // Example: activated at 10 000 ms, a pause at 12 500 ms gives 2 500 ≤ 3 000 and fails the
        // switch; a pause at 13 001 ms is ignored.
        if (deps.clock.now() - activeAtMs > SSB_RECEIVER_PAUSE_WINDOW_MS) return
        failSwitch("receiver-paused", ssb.trigger, null)
    }

    /** Playback started: completes a pending restore wait and checks for a switch start. */
    private fun onPlayingSignal(payload: Any?) {
        // Only matters during restore; outside it reloadDeferred is null, and completing an
        // already completed deferred has no effect.
        reloadDeferred?.complete(true)
        checkSwitchStart()
    }

    /**
     * A player error during a switch. SWITCHING fails the switch; RESTORING retries the reload
     * once before giving up (`DA-SSB-RESTORE-FAILED`).
     */
    private fun onPlayerError(payload: Any?) {
        val ssb = sessionState.ssb ?: return
        when (ssb.phase) {
            // ACTIVE and FAILED ignore errors; only a switch still loading the SSB stream fails
            // here.
            SsbSwitchPhase.SWITCHING -> failSwitch("load-error", ssb.trigger, null)
            SsbSwitchPhase.ACTIVE -> {}
            SsbSwitchPhase.FAILED -> {}
            SsbSwitchPhase.RESTORING -> {
                // Since restore starts the count at 1, the first error bumps it to 2 and reloads
                // once; the second error gives up and completes the wait with false, which makes
                // restore mark FAILED.
                if (reloadAttempts < SSB_RESTORE_ATTEMPTS) {
                    reloadAttempts += 1
                    deps.player.load(ssb.previousSource)
                } else {
                    deps.diagnose(
                        "DA-SSB-RESTORE-FAILED",
                        "The previous content source could not be reloaded.",
                        mapOf("attempt" to SSB_RESTORE_ATTEMPTS, "reason" to "load-error", "source" to ssb.previousSource))
                    reloadDeferred?.complete(false)
                }
            }
        }
    }

    // MARK: Phase Deadlines

    /** The SSB stream never started playing within the switch timeout. */
    private fun onSwitchTimeout(ssb: SsbSwitchState, trigger: String?, url: String?) {
        // Identity check: a reset or a newer switch makes this timer stale.
        if (sessionState.ssb !== ssb) return
        // Once armed the stream has played, and the 1.5 s deadline decides the outcome instead.
        if (ssb.phase != SsbSwitchPhase.SWITCHING || switchArmed) return
        failSwitch("load-timeout", trigger, url)
    }

    /**
     * Deadline after the SSB stream started playing: if external playback drives it by now,
     * activate the switch; otherwise fail it.
     */
    private fun onSwitchDeadline(ssb: SsbSwitchState) {
        // Runs 1.5 s after the first playback signal.
        if (sessionState.ssb !== ssb) return
        if (ssb.phase != SsbSwitchPhase.SWITCHING) return
        if (deps.player.externalPlaybackState == "active") {
            activateSsbStream(ssb)
        } else {
            failSwitch("external-not-active", ssb.trigger, ssbStreamUrl)
        }
    }

    /**
     * Announces the switch to SSB delivery, unless it was replaced or left the ACTIVE phase
     * during the wait.
     */
    private fun announceActiveSwitch(ssb: SsbSwitchState) {
        if (sessionState.ssb !== ssb) return
        if (ssb.phase != SsbSwitchPhase.ACTIVE) return
        // Records that the SSB mode was announced so the restore can decide, through
        // resolveSsbRestoreChange, whether to announce the way back.
        ssb.announced = true
        emitDeliveryModeChange(previous = SessionDeliveryMode.of(ssb.previousMode), next = SessionDeliveryMode.SSB)
        deps.statusTracker.refreshDeliveryMode()
    }

    // MARK: Restore

    private suspend fun restore(cause: String) {
        val ssb = sessionState.ssb ?: return
        val activeManifest = sessionState.effectiveSessionManifest ?: sessionState.sessionManifest; val config = sessionState.sessionConfig
        // The RESTORING guard stops a second restore when failSwitch and an "inactive" event both
        // launch one.
        if (ssb.phase == SsbSwitchPhase.RESTORING || activeManifest == null || config == null) return
        // Set before the first suspension so any concurrent restore exits at the guard above.
        ssb.phase = SsbSwitchPhase.RESTORING
        for (j in pendingJobs) j.cancel(); pendingJobs.clear()
        // Block a new AirPlay engage and hold break ticks while the content reloads.
        deps.player.setExternalPlaybackAllowed(false)
        // Captured before the reload and passed to switchToSgai.
        val generation = sessionState.sessionGeneration
        deps.breakScheduler.setContentReloading(true)
        // Reload the content: a steered-SSAI rebuild for an SSAI session, else (or if that fails)
        // the previous source; then wait up to 10 s for playback to resume.
        val reloadDeferred = CompletableDeferred<Boolean>()
        this.reloadDeferred = reloadDeferred
        reloadAttempts = 1
        // switchToSteeredSsai is only tried when the session was SSAI before the switch; if it
        // returns false, the previous source is reloaded instead.
        val reloadStarted = if (ssb.previousMode == DeliveryMode.SSAI &&
            sessionStarter.switchToSteeredSsai(activeManifest, config, true)) {
            true
        } else reloadPreviousSource(ssb, activeManifest, config, generation)
        // Other code may have run while this coroutine was suspended, so the identity check is
        // repeated.
        if (sessionState.ssb !== ssb) return // the switch was replaced or reset meanwhile
        // Example: PLAYING arrives → true; retries exhausted → false; nothing within 10 s → null,
        // counted as reattached (true); reload not started → false.
        val reattached = if (reloadStarted) withTimeoutOrNull(SSB_RESTORE_PLAYING_BACKSTOP_MS) { reloadDeferred.await() } ?: true else false
        this.reloadDeferred = null
        if (sessionState.ssb !== ssb) return // the switch was replaced or reset meanwhile
        // Cleared on both the success and the failure path once the wait ends.
        deps.breakScheduler.setContentReloading(false)
        if (!reattached) {
            // The state stays on the session with phase FAILED, so isActive remains true and later
            // player errors are ignored.
            ssb.phase = SsbSwitchPhase.FAILED; return // not restored
        }
        // Breaks that came due during the switch don't replay.
        deps.breakScheduler.skipPendingBreaksDueBy(AdBreakSkipReason.PLAYED_BY_SSB)
        // Pending breaks are skipped before ticks resume, so no break that came due during the
        // switch fires on resume.
        deps.breakScheduler.resumeTicks()
        // An SSAI session without an active steered-SSAI pipeline continues as SGAI.
        if (ssb.previousMode == DeliveryMode.SSAI && !sessionState.steeredSsaiActive) {
            sessionState.sessionDeliveryMode = DeliveryMode.SGAI
        }
        // From here isActive is false and a new switch can start.
        sessionState.ssb = null
        val mode = sessionState.effectiveDeliveryMode ?: SessionDeliveryMode.SGAI
        deps.diagnose(
            "DA-DELIVERY-MODE-RESOLVED", "AirPlay ended: content restored",
            mapOf("mode" to mode.value, "source" to "external-playback-ended", "cause" to cause))
        // Reporting sessions restart for the restored content with the manifest captured at the
        // start of restore.
        deps.cmcdAdReporter.onSessionEnd()
        deps.cmcdAdReporter.onSessionStart(activeManifest)
        deps.lensReporter().endSession()
        deps.lensReporter().startSession()
        // Emit the delivery-mode change that resolveSsbRestoreChange reports, if any.
        resolveSsbRestoreChange(ssb.announced, mode)?.let { change ->
            emitDeliveryModeChange(previous = change.previousDeliveryMode, next = change.deliveryMode)
        }
        deps.statusTracker.refreshDeliveryMode()
        // Runs last, after the content and delivery mode are fully restored.
        sessionStarter.applyPendingChannelSwitch()
    }

    // MARK: Access, Arming, and Lifecycle
    val isActive: Boolean get() = sessionState.ssb != null

    /**
     * Switches playback to the SSB stream once external playback is allowed. A timeout fails the
     * switch if the stream never starts playing.
     */
    fun onAllowed(trigger: String) {
        val active = sessionState.effectiveSessionManifest ?: sessionState.sessionManifest
        val ssb = active?.let { resolveSsbStream(it.vendorConfiguration) }
        val config = sessionState.sessionConfig
        // Ignored with no active session or while a switch already exists; a second onAllowed
        // during a switch does nothing.
        if (!sessionState.sessionActive || sessionState.ssb != null) return
        // The SSB stream comes from the manifest's vendor configuration; without it there is
        // nothing to switch to.
        if (active == null || ssb == null || config == null) return
        val player = deps.player
        val currentUrl = player.sourceUrl
        // Without a current source nothing could be restored, so the method returns before any
        // state changes and never allows external playback.
        if (currentUrl.isNullOrBlank()) {
            deps.diagnose(
                "DA-SSB-SWITCH-FAILED",
                "The content adapter reports no source to restore; AirPlay stays on the device.",
                mapOf("reason" to "no-restore-source", "trigger" to trigger))
            return
        }
        val mode = sessionState.sessionDeliveryMode ?: DeliveryMode.SGAI
        val currentTime = player.currentTime
        // When the player does not report isLive, an infinite duration is taken as live.
        val live = player.isLive ?: !player.duration.isFinite()
        val switchState = SsbSwitchState(
            previousMode = mode, previousSource = currentUrl,
            previousPosition = currentTime, previousLive = live,
            previousPaused = resolveSsbSwitchPreviousPaused(trigger, player.paused), trigger = trigger)
        // Stored before the teardown so player events raised by it already see a switch in
        // SWITCHING.
        sessionState.ssb = switchState
        // Stop any ad playback in progress and end the ad pipelines.
        if (deps.renderer.isAdPlaying()) {
            deps.renderer.abortBreak(deps.statusTracker.currentBreakElapsedSec())
        }
        deps.renderer.endGamSession()
        deps.renderer.abandonContentHandBack()
        sessionStarter.endSteeredSsai()
        // Hold the tick clock so no break fires on the SSB stream; the handback resumes it.
        deps.breakScheduler.suspendTicks()
        deps.renderer.hidePauseAd()
        deps.pauseAdController.reset()
        deps.diagnose(
            "DA-DELIVERY-MODE-RESOLVED", "AirPlay started: playing the SSB stream",
            mapOf("mode" to "ssb", "source" to "external-playback",
                "previousMode" to mode.value, "trigger" to trigger))
        // Restart the CMCD and Lens sessions for the SSB stream, like the handback does.
        deps.cmcdAdReporter.onSessionEnd()
        deps.cmcdAdReporter.onSessionStart(active)
        deps.lensReporter().endSession()
        deps.lensReporter().startSession()
        // Build the SSB stream URL: static macros plus the runtime macros that have a value.
        val staticMacros = config.effectiveAssetParameterMacros()
        // Drops runtime macros with a null value, so the non-null assertion cannot fail.
        val resolvedRuntime = sessionState.runtimeAssetParameterMacros.filterValues { it != null }.mapValues { it.value!! }
        // Map plus lets runtime entries replace static ones: static {a=1, b=2} plus runtime {b=3}
        // gives {a=1, b=3}.
        val macros = staticMacros + resolvedRuntime
        // An empty configured asset-parameter map is passed as null.
        val streamUrl = buildSsbStreamUrl(ssb, ssb.assetParameters, config.assetParameters.ifEmpty { null },
            sessionState.runtimeAssetParameters, macros)
        ssbStreamUrl = streamUrl
        // Re-armed by the first PLAYING event of this stream.
        switchArmed = false
        player.load(streamUrl)
        if (!switchState.previousPaused) player.play()
        // Allowed only after the SSB stream is loaded, so external playback takes over that stream
        // rather than the content.
        player.setExternalPlaybackAllowed(true)
        // Fail the switch if the SSB stream hasn't started playing within 15 s.
        pendingJobs.add(deps.scope.launch {
            // The timeout checks switchState by identity, so a later switch is not affected.
            delay(SSB_LOAD_TIMEOUT_MS); onSwitchTimeout(switchState, trigger, streamUrl)
        })
    }

    /** Cancels pending timers and drops the switch state without restoring. */
    fun reset() {
        // Leaves the player on whatever source it has, and does not restore scheduling or
        // external-playback permission.
        for (j in pendingJobs) j.cancel(); pendingJobs.clear()
        sessionState.ssb = null
    }

    /** Resets and unregisters the player-event handlers. */
    fun dispose() {
        // Reset runs first so no pending timer can fire after the handlers are removed.
        reset()
        deps.player.off(PlayerAdapterEvent.EXTERNALPLAYBACKCHANGE, externalPlaybackChangeHandler)
        deps.player.off(PlayerAdapterEvent.PAUSE, pauseHandler)
        deps.player.off(PlayerAdapterEvent.PLAYING, playingHandler)
        deps.player.off(PlayerAdapterEvent.ERROR, errorHandler)
    }
}
