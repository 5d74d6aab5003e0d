/*
 * Runs the start and live life of an ad session. startSession fetches the break manifest, resolves
 * the event active at the current position and pins a delivery mode, then takes either a steered
 * SSAI stream or a GAM-backed SGAI path. Both paths end in activateSession, which wires the
 * scheduler, pause controller, pre-roll hold, ticker and manifest polling. Polled manifests then
 * become either queued updates, applied later through applyManifestUpdate, or a switchChannel call
 * that re-resolves the mode and moves between SSAI and SGAI. All flags live on the shared
 * SessionState, and the sessionGeneration captured at each start is re-checked after every
 * suspension so that work from an ended or replaced session stops.
 */
package com.zalsalin.optiview.ads.sdk.session

import com.zalsalin.optiview.ads.core.AdChannelChangeReason
import com.zalsalin.optiview.ads.core.BreakManifest
import com.zalsalin.optiview.ads.core.ChannelSwitch
import com.zalsalin.optiview.ads.core.DeliveryMode
import com.zalsalin.optiview.ads.core.DeliveryModeSource
import com.zalsalin.optiview.ads.core.GamSessionIdentity
import com.zalsalin.optiview.ads.core.PlayerAdapterEvent
import com.zalsalin.optiview.ads.core.SessionDeliveryMode
import com.zalsalin.optiview.ads.core.SsaiUnavailableException
import com.zalsalin.optiview.ads.core.Timebase
import com.zalsalin.optiview.ads.core.decideDeliveryMode
import com.zalsalin.optiview.ads.core.detectChannelSwitch
import com.zalsalin.optiview.ads.core.filterSsaiClientBreaks
import com.zalsalin.optiview.ads.core.gamPodIdentityChanged
import com.zalsalin.optiview.ads.core.getDeviceProfile
import com.zalsalin.optiview.ads.core.getPreRollDelay
import com.zalsalin.optiview.ads.core.hasImmediatePreRoll
import com.zalsalin.optiview.ads.core.manifestHasGamAssets
import com.zalsalin.optiview.ads.core.resolveGamVendorConfiguration
import com.zalsalin.optiview.ads.core.resolveSsbStream
import com.zalsalin.optiview.ads.core.resolveStitchedStreamVendor
import com.zalsalin.optiview.ads.core.resolveUrlOrigin
import com.zalsalin.optiview.ads.core.sameAssetParameters
import com.zalsalin.optiview.ads.sdk.AdChannelChangeEvent
import com.zalsalin.optiview.ads.sdk.SessionConfig
import com.zalsalin.optiview.ads.sdk.effectiveAssetParameterMacros

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Keeps no session data of its own: every flag it reads or writes lives on [state], which it
 * shares with its delegates. [deps] supplies the renderer, player, scheduler, clock, coroutine
 * scope and diagnostics.
 */
internal class SessionStarter constructor(
    private val state: SessionState,
    private val deps: SessionStarterDeps,
) {

    // ---- delegates ------------------------------------------------------

    private val vodPlayback: VodPlaybackStart = VodPlaybackStart(state, deps)

    /**
     * The handler gets function references instead of this object, so it can call back into mode
     * resolution, manifest application, asset parameter pushes and channel switching while sharing
     * the same state.
     */
    private val eventBoundaryHandler: SessionEventBoundaryHandler =
        SessionEventBoundaryHandler(
            state,
            deps,
            ::resolveSessionDeliveryMode,
            ::applyManifestUpdate,
            ::pushChangedManifestAssetParameters,
            ::manifestSessionAssetParameters,
            ::switchChannel,
        )

    /** Pre-marker trigger; its callback re-runs the scheduler tick while the session is active. */
    private val preMarkerTrigger: PreMarkerTrigger by lazy {
        // Built lazily, on the first onSchedulerTick refresh or disarmPreMarker call, and bound to
        // the scheduler's pre-marker and the session's coroutine scope.
        PreMarkerTrigger(deps.player, deps.scope, deps.breakScheduler.preMarker) {
            // Guarded so that a trigger firing after the session ended does not tick the
            // scheduler.
            if (state.sessionActive) onSchedulerTick()
        }
    }

    // -------- launch + event boundary + channel switching ----------------

    /**
     * Drops the prepared GAM ad session after a seek. No-op while no session is active.
     */
    fun discardPreparedGamSessionAfterSeek() {
        // With no active session the preload keys are left untouched as well.
        if (!state.sessionActive) return
        deps.renderer.discardPreparedGamSession()
        // The prepared session was dropped, so its preload keys no longer apply.
        state.eventSessionPreloadKeys.clear()
    }

    /**
     * Starts an ad session for [manifestUrl]: fetches the manifest, resolves the delivery mode
     * and starts the matching SSAI or SGAI path.
     */
    suspend fun startSession(config: SessionConfig, manifestUrl: String) {
        // Clears what a previous run may have left: the VOD start gate, queued manifest updates
        // and channel switches, and any held pre-roll. Nothing from an earlier manifest can then
        // be applied to this one.
        resetContentPlaybackStart()
        state.pendingManifestUpdate = null
        state.pendingChannelSwitch = null
        clearHeldImmediatePreRoll()
        state.sessionConfig = config
        state.resolvedManifestUrl = manifestUrl
        // True when the config carried no manifest URL of its own (null or blank), so
        // [manifestUrl] came from somewhere else.
        state.manifestUrlFromDiscovery = config.manifestUrl.isNullOrBlank()
        // Captured before the first suspension. Every later isSessionGenerationStale check
        // compares against it, so a start overtaken by a stop or restart returns quietly.
        val sessionGeneration = state.sessionGeneration
        state.sessionActive = true
        // The ad start delay must elapse again for each session, because deferAdStartIfNeeded only
        // defers while this flag is false.
        state.adStartDelayElapsed = false
        deps.lensReporter().startSession()
        state.manifestOrigin = resolveUrlOrigin(manifestUrl)
        deps.manifestSource.setManifestUrl(manifestUrl)
        deps.log("Session starting, manifest URL: $manifestUrl")
        val startedAt = deps.clock.now()
        val logStep: (String) -> Unit = { step -> logStartStep(manifestUrl, startedAt, step) }
        logStep("begin")
        // An empty map becomes null, so the renderer and the GAM start see no session parameters
        // rather than an empty set.
        val sessionAssetParameters = config.assetParameters.takeIf { it.isNotEmpty() }
        deps.renderer.setSessionAssetParameters(sessionAssetParameters)
        deps.renderer.setSessionAssetParameterMacros(
            config.effectiveAssetParameterMacros())
        // The summary is only touched when it already has a GAM section. For example, parameters
        // {a=1} set hasAssetParameters to true, and an empty map sets it to false.
        state.configSummary.gam?.let {
            state.configSummary = state.configSummary.copy(
                gam = it.copy(hasAssetParameters = sessionAssetParameters != null))
        }
        // A CancellationException from the fetch propagates unchanged; it is never reported as
        // a diagnostic.
        val manifest: BreakManifest
        try {
            logStep("manifest-fetch")
            // Suspends until the manifest source returns a manifest or throws.
            manifest = deps.manifestSource.fetchManifest()
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Throwable) {
            // When a newer session has already taken over, the failure is dropped without a
            // diagnostic or teardown, because the shared state now belongs to that session.
            if (isSessionGenerationStale(sessionGeneration)) return
            val message = e.message ?: e.toString()
            // Structured details of the failed fetch, if the source kept any, become the
            // diagnostic context; otherwise an empty map is used.
            val fetchFailure = deps.manifestSource.takeLastFailure()
            deps.diagnose(
                "DA-MANIFEST-FETCH-FAILED",
                message,
                fetchFailure?.toContext() ?: emptyMap())
            // Undoes the start before rethrowing: the session is marked inactive and CMCD and lens
            // reporting are ended, so the caller sees the original exception.
            state.sessionActive = false
            deps.cmcdAdReporter.onSessionEnd()
            deps.lensReporter().endSession()
            throw e
        }
        // Checked again because the fetch suspended, and the session may have been stopped or
        // restarted in the meantime.
        if (isSessionGenerationStale(sessionGeneration)) return
        // Picks the event active at the current clock time. The raw manifest is kept in
        // sessionManifest for later channel-switch detection, and the effective manifest drives
        // scheduling, vendor adoption and mode resolution.
        val boundary = eventBoundaryHandler.resolveEventAtPosition(manifest, deps.clock.now())
        val effectiveManifest = boundary.manifest
        state.sessionManifest = manifest
        state.effectiveSessionManifest = effectiveManifest
        state.activeEventId = boundary.eventId
        // External playback is managed when the manifest carries an SSB stream entry.
        deps.externalPlayback.managed = resolveSsbStream(effectiveManifest.vendorConfiguration) != null
        // Vendor configurations and slate are adopted from the effective manifest before the
        // delivery mode is resolved.
        adoptExternalVendorConfigurations(deps, effectiveManifest)
        adoptSlate(deps, effectiveManifest)
        // The mode pinned here holds for the session. Later polls only compare against it
        // (checkPolledDeliveryMode); only a channel switch or an event boundary re-resolves it.
        val mode = resolveSessionDeliveryMode(effectiveManifest, DeliveryModeSource.MANIFEST)
        when (mode) {
            // The SSAI path calls activateSession itself once the stitched stream is loaded.
            DeliveryMode.SSAI -> startSteeredSsaiSession(
                effectiveManifest, config, manifestUrl, sessionGeneration, logStep)
            DeliveryMode.SGAI -> {
                // The GAM start, or its deferral, is awaited before activateSession. initialStart
                // lets the start be deferred even when the scheduler does not yet report an ad
                // start delay.
                startGamForManifest(
                    manifest = effectiveManifest,
                    sessionParams = sessionAssetParameters,
                    startStep = logStep,
                    generation = sessionGeneration,
                    initialStart = true)
                activateSession(config, effectiveManifest, manifestUrl, sessionGeneration, logStep)
            }
        }
    }

    /**
     * Resolves the session's delivery mode from [manifest] and pins it on the session state.
     * Emits a `DA-DELIVERY-MODE-UNKNOWN` warning for an unrecognized rule mode, one diagnostic
     * per rejected targeting field, `DA-DELIVERY-MODE-OVERRIDDEN` when the configured mode
     * supersedes the manifest's, and always `DA-DELIVERY-MODE-RESOLVED`.
     */
    private fun resolveSessionDeliveryMode(
        manifest: BreakManifest,
        source: DeliveryModeSource
    ): DeliveryMode {
        // The device profile used for targeting is derived from the renderer's variant selection
        // inputs.
        val deviceProfile = getDeviceProfile(deps.renderer.variantSelectionInputs())
        val configuredMode = deps.configuredDeliveryMode
        // The decision carries the final mode, the mode the manifest's rules alone give
        // (manifestMode), the matching rule index, any unrecognised mode string and the rejected
        // targeting fields.
        val decision = decideDeliveryMode(
            manifest,
            deviceProfile,
            configuredMode,
            source)
        val unknownMode = decision.unknownMode
        // An unrecognised rule mode is reported with its rule index; the message states that sgai
        // is used in its place.
        if (unknownMode != null) {
            deps.diagnose(
                "DA-DELIVERY-MODE-UNKNOWN",
                "Delivery rule ${decision.ruleIndex} carries unrecognized mode \"$unknownMode\"; using sgai.",
                mapOf("unknownMode" to unknownMode, "ruleIndex" to decision.ruleIndex))
        }
        // Surface each rejected targeting field.
        for (issue in decision.targetingIssues) {
            // Each rejected field is reported under the issue's own code, with the field name and
            // the rejected value.
            deps.diagnose(
                issue.code,
                "Targeting ${issue.field} was rejected.",
                mapOf("field" to issue.field, "value" to issue.value))
        }
        // An explicitly configured mode takes precedence over the manifest's rules.
        if (configuredMode != null && configuredMode != decision.manifestMode) {
            // Emitted only when a mode is configured and it differs from the rules' result.
            // Example: configured ssai against rules that resolve sgai.
            deps.diagnose(
                "DA-DELIVERY-MODE-OVERRIDDEN",
                "Manifest delivery rules resolve \"${decision.manifestMode.value}\" but the explicit " +
                    "config mode \"${configuredMode.value}\" takes precedence.",
                mapOf(
                    "manifestMode" to decision.manifestMode.value,
                    "configuredMode" to configuredMode.value))
        }
        // Read before it is overwritten, so that switch and boundary diagnostics can report the
        // transition.
        val previousMode = state.sessionDeliveryMode
        state.sessionDeliveryMode = decision.mode
        // A linked map keeps the diagnostic context keys in insertion order.
        val context = linkedMapOf<String, Any?>()
        context["mode"] = decision.mode.value
        context["ruleIndex"] = decision.ruleIndex
        context["source"] = decision.source.value
        context["deviceProfile"] = mapOf(
            "deviceType" to deviceProfile.deviceType,
            "platform" to deviceProfile.platform,
            "os" to deviceProfile.os,
            "osVersion" to deviceProfile.osVersion)
        // previousMode is reported only for channel switches and event boundaries, where a mode
        // was already pinned for this running session.
        if (source == DeliveryModeSource.CHANNEL_SWITCH || source == DeliveryModeSource.EVENT_BOUNDARY) {
            context["previousMode"] = previousMode?.value
        }
        // Always emitted, whatever the source, as the record of the pinned mode.
        deps.diagnose(
            "DA-DELIVERY-MODE-RESOLVED", "Delivery mode: ${decision.mode.value}", context)
        return decision.mode
    }

    /**
     * Starts a steered stitched-live-stream (SSAI) session: fetches the stream URL from the
     * manifest's stitched-stream vendor entry, loads it into the player, and then activates
     * manifest polling + scheduling.
     */
    private suspend fun startSteeredSsaiSession(
        manifest: BreakManifest,
        config: SessionConfig,
        manifestUrl: String,
        generation: Long,
        startStep: (String) -> Unit
    ) {
        // Null when no vendor entry supplies a stitched stream, which the message below describes
        // as a gam entry with an assetKey.
        val vendorStream = resolveStitchedStreamVendor(manifest.vendorConfiguration)
        if (vendorStream == null) {
            val message =
                "Manifest selected ssai delivery but no vendor configuration provides a stitched " +
                "stream (no gam entry with an assetKey)."
            // The manifest source is reset and the session marked inactive before throwing, so no
            // polling or scheduling starts for this session.
            deps.diagnose("DA-SSAI-UNAVAILABLE", message, null)
            deps.manifestSource.reset()
            state.sessionActive = false
            throw SsaiUnavailableException(message)
        }
        try {
            startStep("ssai-live-stream")
            // Set before the renderer call, so that the failure path's endSteeredSsai really tears
            // the routing down, since that method does nothing while the flag is false.
            state.steeredSsaiActive = true
            state.manifestAssetParameters = vendorStream.assetParameters
            // The renderer returns the URL the player should load. Config asset parameters are
            // passed as null when empty.
            val streamUrl = deps.renderer.startSteeredSsaiSession(
                vendorStream, config.assetParameters.takeIf { it.isNotEmpty() })
            // Route timed metadata from the player to the SSAI handler, then load the stream.
            deps.player.on(PlayerAdapterEvent.TIMEDMETADATA, deps.onSsaiTimedMetadata)
            // The timed-metadata handler is already registered when the player starts loading the
            // stream.
            deps.player.load(streamUrl)
            // The scheduler receives the manifest passed through filterSsaiClientBreaks, as on
            // every steered SSAI path.
            activateSession(config, filterSsaiClientBreaks(manifest), manifestUrl, generation, startStep)
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Any other failure is reported, the steered routing is undone, polling is reset and
            // the session is marked inactive, and then the exception is rethrown to startSession's
            // caller.
            deps.diagnose("DA-SSAI-SESSION-FAILED", e.message ?: e.toString(), null)
            endSteeredSsai()
            deps.manifestSource.reset()
            state.sessionActive = false
            throw e
        }
    }

    /**
     * Tears the steered-SSAI routing down. No-op unless steered SSAI is active.
     */
    fun endSteeredSsai() {
        // The flag is cleared first, so a repeated call returns at the guard.
        if (!state.steeredSsaiActive) return
        state.steeredSsaiActive = false
        // Stop timed-metadata routing before the renderer ends the steered session.
        deps.player.off(PlayerAdapterEvent.TIMEDMETADATA, deps.onSsaiTimedMetadata)
        // Runs after the timed-metadata listener is removed, as the comment above requires.
        deps.renderer.endSteeredSsaiSession()
    }

    /** Cancels the pending start-deadline job, if any. */
    fun cancelStartDeadline() {
        // The job is nulled as well as cancelled, because onSchedulerTick refuses to arm a new
        // deadline while one is recorded.
        state.startDeadlineJob?.cancel()
        state.startDeadlineJob = null
    }

    /**
     * Touching the lazy trigger here creates it if no tick has done so yet.
     */
    fun disarmPreMarker() {
        preMarkerTrigger.reset()
    }

    /** True while an immediate pre-roll holds content and has not been armed yet. */
    fun heldImmediatePreRollPending(): Boolean =
        state.heldImmediatePreRollId != null && !state.heldPreRollArmed

    /**
     * MEDIATIME manifests start through the VOD playback delegate. On other timebases the
     * scheduler's playback start is marked here, except while an immediate pre-roll is held and
     * unarmed; that case is left to tickHeldPreRoll or activateSession.
     */
    fun markContentPlaybackStart() {
        // Before a manifest has been adopted there is nothing to start.
        val manifest = state.effectiveSessionManifest ?: return
        if (manifest.timebase == Timebase.MEDIATIME) {
            vodPlayback.onPlaying()
            return
        }
        if (!heldImmediatePreRollPending()) {
            deps.breakScheduler.markPlaybackStart()
        }
    }

    fun resetContentPlaybackStart() {
        vodPlayback.reset()
    }

    /**
     * One of the two readiness signals that arm a held pre-roll, the other being a finite player
     * duration.
     */
    fun noteContentReady() {
        state.contentReadySeen = true
    }

    /**
     * Cancels a pending, not yet armed, immediate pre-roll because content failed to load.
     * Returns whether a pre-roll was cancelled.
     */
    fun cancelHeldImmediatePreRollOnContentError(): Boolean {
        val heldBreakId = state.heldImmediatePreRollId
        // An armed pre-roll has already been allowed to begin, so it is not cancelled.
        if (heldBreakId == null || state.heldPreRollArmed) return false
        // The held break is marked complete in the scheduler so that it does not play later, and
        // then the content hold is released.
        deps.breakScheduler.completeBreak(heldBreakId)
        clearHeldImmediatePreRoll()
        deps.diagnose(
            "DA-PREROLL-CANCELLED-CONTENT-ERROR",
            "A pending pre-roll was cancelled because the content failed to load before it could begin.",
            mapOf("breakId" to heldBreakId))
        return true
    }

    /**
     * Resets every piece of pre-roll hold state together. contentReadySeen is cleared too, so a
     * later hold waits for a fresh readiness signal.
     */
    fun clearHeldImmediatePreRoll() {
        vodPlayback.clearPreRoll()
        releaseContentHold(state, deps.player)
        state.heldImmediatePreRollId = null
        state.heldPreRollArmed = false
        state.heldPreRollWaitStartedAtMs = null
        state.contentReadySeen = false
    }

    /**
     * Logs a polled manifest whose delivery mode differs from the one pinned for the session;
     * the pinned mode is kept.
     */
    private fun checkPolledDeliveryMode(manifest: BreakManifest) {
        // With no pinned mode yet there is nothing to compare against.
        val pinnedMode = state.sessionDeliveryMode ?: return
        // A null configured mode makes this the rules-only result. Under a config override, every
        // poll whose rules differ from the pinned mode logs the diagnostic below, and the pinned
        // mode stays as it is.
        val polledMode = decideDeliveryMode(
            manifest,
            getDeviceProfile(deps.renderer.variantSelectionInputs()),
            null, // only the manifest's rules are compared
            DeliveryModeSource.MANIFEST).manifestMode
        if (polledMode == pinnedMode) return
        deps.diagnose(
            "DA-DELIVERY-MODE-CHANGE-IGNORED",
            "Polled manifest resolves delivery mode \"${polledMode.value}\" but \"${pinnedMode.value}\" is " +
                "pinned for this session.",
            mapOf("polledMode" to polledMode.value, "pinnedMode" to pinnedMode.value))
    }

    /**
     * Resolves the vendor configuration and, when GAM is enabled and the manifest carries a
     * usable gam entry, starts (or defers) the GAM session for [sessionParams]. A skip emits
     * `DA-GAM-CONFIG-MISSING` when the manifest carries GAM assets.
     */
    private suspend fun startGamForManifest(
        manifest: BreakManifest,
        sessionParams: Map<String, String>?,
        startStep: (String) -> Unit,
        generation: Long,
        initialStart: Boolean = false,
        sessionAlreadyStarted: Boolean = false
    ) {
        // The resolution carries the GAM identity (or null and a reason), the SGAI asset
        // parameters, unrecognised entry types and whether duplicate gam entries were found.
        val resolution = resolveGamVendorConfiguration(manifest)
        // Manifest asset parameters are recorded on both state and renderer before the GAM checks,
        // so they are current even when the GAM start is skipped below.
        state.manifestAssetParameters = resolution.sgaiAssetParameters
        deps.renderer.setManifestAssetParameters(resolution.sgaiAssetParameters)
        if (resolution.unknownTypes.isNotEmpty()) {
            // Pluralises the message: one unknown type gives "entry", three give "entries".
            val noun = if (resolution.unknownTypes.size == 1) "entry" else "entries"
            deps.diagnose(
                "DA-VENDOR-CONFIG-UNKNOWN-TYPE",
                "Ignored ${resolution.unknownTypes.size} vendorConfiguration $noun with unrecognised type: " +
                    resolution.unknownTypes.joinToString(", ") + ".",
                mapOf("types" to resolution.unknownTypes))
        }
        reportExternalVendorConfigurationDiagnostics(manifest, deps.diagnose)
        // With GAM disabled no session starts; the diagnostic is emitted only when the manifest
        // actually carries GAM assets.
        if (!deps.renderer.isGamEnabled()) {
            if (manifestHasGamAssets(manifest)) {
                deps.diagnose(
                    "DA-GAM-CONFIG-MISSING",
                    "The break manifest carries GAM pod assets but GAM is disabled for this session " +
                        "(gam.enabled == false); those assets will be skipped.",
                    mapOf("reason" to "gam-disabled"))
            }
            return
        }
        val identity = resolution.identity
        // Without a usable identity nothing can start; the resolution's reason goes into the
        // diagnostic.
        if (identity == null) {
            if (manifestHasGamAssets(manifest)) {
                deps.diagnose(
                    "DA-GAM-CONFIG-MISSING",
                    "The break manifest carries GAM pod assets but no usable \"gam\" " +
                        "vendorConfiguration entry; those assets will be skipped.",
                    mapOf("reason" to resolution.reason.wireValue))
            }
            return
        }
        // Report the resolved identity, including whether duplicate gam entries were ignored.
        deps.diagnose("DA-GAM-CONFIG-RESOLVED",
            "GAM session identity: network ${identity.networkCode}, custom asset ${identity.customAssetKey}",
            mapOf(
                "networkCode" to identity.networkCode,
                "customAssetKey" to identity.customAssetKey,
                "channelId" to manifest.channelId,
                "duplicateEntriesIgnored" to resolution.duplicateGam))
        // An adopted, already running GAM session needs no new start, only the delay marked as
        // elapsed.
        if (sessionAlreadyStarted) {
            state.adStartDelayElapsed = true
        } else if (!deferAdStartIfNeeded(manifest, sessionParams, startStep, generation,
                initialStart)) {
            // No deferral applies, so the session starts now. No hold was placed, hence
            // releaseHoldOnSettle is false.
            state.adStartDelayElapsed = true
            // Awaited inline, so callers continue only after the GAM start has settled.
            startResolvedGamSession(identity, sessionParams, startStep, generation,
                releaseHoldOnSettle = false)
        }
    }

    /**
     * Holds break starts when the manifest defers GAM until adStartDelay seconds of content have
     * played, and arms the callback that starts the GAM session once the delay elapses. Applies
     * on an initial start or while the scheduler still reports the delay as active. Returns
     * whether a deferred start is now pending. */
    private fun deferAdStartIfNeeded(
        manifest: BreakManifest,
        sessionParams: Map<String, String>?,
        startStep: (String) -> Unit,
        generation: Long,
        initialStart: Boolean
    ): Boolean {
        // A null adStartDelay counts as 0.0, which never defers.
        val delay = manifest.adStartDelay ?: 0.0
        // Example: adStartDelay 30.0 on an initial start defers. On a later start it defers only
        // if the scheduler still reports the delay as active, and never once the delay has
        // elapsed.
        val eligible = delay > 0.0 && !state.adStartDelayElapsed &&
            (initialStart || deps.breakScheduler.isAdStartDelayActive)
        if (!eligible) return false
        // Breaks are held so that none begins before the GAM session exists. The hold is lifted in
        // releaseDeferredGamStart or when startResolvedGamSession settles.
        deps.breakScheduler.holdBreakStarts()
        deps.diagnose("DA-GAM-START-DEFERRED",
            "GAM session start deferred until $delay seconds of content have played.",
            mapOf("adStartDelaySec" to delay))
        // The callback captures this start's generation, so one firing for a replaced session does
        // nothing.
        deps.breakScheduler.setOnAdStartDelayElapsed {
            releaseDeferredGamStart(generation, manifest, sessionParams, startStep)
        }
        return true
    }

    private fun releaseDeferredGamStart(
        generation: Long,
        manifest: BreakManifest,
        sessionParams: Map<String, String>?,
        startStep: (String) -> Unit
    ) {
        // A callback that fires for an ended or replaced session does nothing.
        if (isSessionGenerationStale(generation) || !state.sessionActive) return
        // Marked before resolving, so a later deferAdStartIfNeeded call for this session will not
        // defer again.
        state.adStartDelayElapsed = true
        // Resolve the identity from the session's current manifest when there is one.
        val currentManifest = state.sessionManifest ?: manifest
        val resolution = resolveGamVendorConfiguration(currentManifest)
        val identity = resolution.identity
        // Without an identity no GAM session can start, so the break-start hold is released at
        // once and breaks are not blocked indefinitely.
        if (identity == null) {
            deps.breakScheduler.releaseBreakStarts()
            return
        }
        state.manifestAssetParameters = resolution.sgaiAssetParameters
        deps.renderer.setManifestAssetParameters(resolution.sgaiAssetParameters)
        // Launched because the scheduler callback is not a suspending context. releaseHoldOnSettle
        // = true makes the launched start lift the hold.
        deps.scope.launch {
            startResolvedGamSession(identity, sessionParams, startStep, generation,
                releaseHoldOnSettle = true)
        }
    }

    /** Starts the resolved [identity]'s GAM session, diagnosing failure instead of letting
     * it take the session down. When [releaseHoldOnSettle], the break-start hold is released
     * once the start settles either way. */
    private suspend fun startResolvedGamSession(
        identity: GamSessionIdentity,
        sessionParams: Map<String, String>?,
        startStep: (String) -> Unit,
        generation: Long,
        releaseHoldOnSettle: Boolean
    ) {
        // The staleness check sits inside try, so finally still runs and can release the hold even
        // when nothing started.
        try {
            if (!isSessionGenerationStale(generation) && state.sessionActive) {
                startStep("gam-init")
                deps.renderer.startGamSession(identity, sessionParams)
                deps.log("GAM session started")
            }
        } catch (e: Throwable) {
            // A GAM failure must not take the whole ad session down — diagnose and continue.
            deps.diagnose("DA-GAM-SESSION-FAILED", e.message ?: e.toString(), null)
        } finally {
            // The hold is released only for a session that is still current and active.
            if (releaseHoldOnSettle && !isSessionGenerationStale(generation) && state.sessionActive) {
                deps.breakScheduler.releaseBreakStarts()
            }
        }
    }

    /**
     * Shared tail of both start paths: wires the scheduler and pause surface to the manifest,
     * starts the VOD start gate or holds content for an immediate pre-roll, starts the
     * scheduler, its ticker and manifest polling, and emits the session-active diagnostics.
     */
    private fun activateSession(
        config: SessionConfig,
        manifest: BreakManifest,
        manifestUrl: String,
        generation: Long,
        startStep: (String) -> Unit
    ) {
        // A start overtaken by a newer session does not touch the shared scheduler or reporters.
        if (isSessionGenerationStale(generation)) return
        // CMCD reporting starts with the manifest the scheduler will use, which on the SSAI path
        // has already been filtered.
        deps.cmcdAdReporter.onSessionStart(manifest)
        val adInsertionType = config.adInsertionType
        // Content keeps playing during breaks only when enabled and not on a steered SSAI stream.
        deps.renderer.setBreakResumePolicy(
            adInsertionType,
            manifest.timebase,
            deps.continueContentDuringBreakEnabled && !state.steeredSsaiActive)
        // Example: with no insertion type and a live manifest, the text reads "Ad insertion type:
        // unset — the manifest's resumeOffset drives the resume point (timebase: …)".
        val resolvedDescription =
            if (adInsertionType == null)
                "Ad insertion type: unset — the manifest's resumeOffset drives the resume point " +
                    "(timebase: ${manifest.timebase.value})"
            else
                "Ad insertion type: ${adInsertionType.value}, client-set " +
                    "(timebase: ${manifest.timebase.value})"
        deps.diagnose(
            "DA-INSERTION-TYPE-RESOLVED",
            resolvedDescription,
            mapOf(
                "adInsertionType" to (adInsertionType?.value ?: "unset"),
                "source" to (if (adInsertionType == null) "unset" else "client"),
                "timebase" to manifest.timebase.value))
        startStep("scheduling")
        // The VOD check runs first, and && short-circuits: the event boundary handler only runs on
        // ticks where vodPlayback.check() returns true.
        deps.breakScheduler.setEventBoundaryCheck { positionMs ->
            vodPlayback.check() && eventBoundaryHandler.handleEventBoundaryTick(positionMs)
        }
        // Scheduler and pause controller always receive the same manifest.
        deps.breakScheduler.updateManifest(manifest)
        deps.pauseAdController.updateManifest(manifest)
        // Returns whether a VOD start gate was installed. When it was, the pre-roll hold and
        // playback-start marking below are left to that gate.
        val vodStartGateInstalled = vodPlayback.start(manifest)
        if (!vodStartGateInstalled) {
            // The candidate is the first break whose pre-roll delay is exactly 0.0, kept only when
            // the manifest reports an immediate pre-roll.
            val preRollHead = manifest.breaks
                .firstOrNull { it.getPreRollDelay() == 0.0 }
                ?.takeIf { manifest.hasImmediatePreRoll() }
            if (preRollHead != null) {
                // Hold content until the immediate pre-roll can begin.
                holdContentForPreRoll(state, deps, preRollHead)
                // Records the hold and clears the scheduler's playback start, so the scheduler
                // does not treat content as started until the pre-roll is armed.
                state.heldImmediatePreRollId = preRollHead.id
                state.heldPreRollArmed = false
                state.heldPreRollWaitStartedAtMs = deps.clock.now()
                deps.breakScheduler.clearPlaybackStart()
                // Content already known to be ready, or a player with a finite duration, arms the
                // pre-roll at once; otherwise tickHeldPreRoll arms it later.
                if ((state.contentReadySeen || deps.player.duration.isFinite()) &&
                    heldImmediatePreRollPending()) {
                    state.heldPreRollArmed = true
                    deps.breakScheduler.markPlaybackStart()
                }
            } else if (!deps.player.paused) {
                deps.breakScheduler.markPlaybackStart()
            }
        }
        deps.startLivePushback()
        // The ticker receives the held pre-roll tick, the scheduler tick and the hold-clearing
        // function.
        startSchedulerAndTicker(deps, state, ::tickHeldPreRoll,
            ::onSchedulerTick, ::clearHeldImmediatePreRoll)
        // Polling starts only after the scheduler and pause controller hold the manifest, so
        // polled updates land on initialised components.
        startManifestPolling()
        deps.diagnose(
            "DA-SESSION-STARTED",
            "Session active for manifest $manifestUrl",
            mapOf("manifestUrl" to manifestUrl))
        deps.log("Session active")
    }

    /**
     * Arms a held immediate pre-roll once content is ready, or after waiting
     * [PRE_ROLL_CONTENT_WAIT_TIMEOUT_MS] for it.
     */
    private fun tickHeldPreRoll() {
        // The wait applies only while a pre-roll is held, its wait start is recorded, it is
        // unarmed and no VOD start gate is active.
        val heldBreakId = state.heldImmediatePreRollId
        val waitStartedAtMs = state.heldPreRollWaitStartedAtMs
        val waiting = !state.heldPreRollArmed && !vodPlayback.active
        if (heldBreakId == null || waitStartedAtMs == null || !waiting) return
        val contentReady = state.contentReadySeen || deps.player.duration.isFinite()
        // Example: a wait started at 1000 times out at a clock of 11000, since 11000 - 1000 =
        // 10000 reaches the limit.
        val timedOut = deps.clock.now() - waitStartedAtMs >= PRE_ROLL_CONTENT_WAIT_TIMEOUT_MS
        if (!contentReady && !timedOut) return
        if (heldImmediatePreRollPending()) {
            state.heldPreRollArmed = true
            deps.breakScheduler.markPlaybackStart()
        }
        // Reported only when the pre-roll was armed by the timeout rather than by readiness. The
        // message states 10000ms literally, so it has to follow any change to the constant.
        if (!contentReady) {
            deps.diagnose(
                "DA-PREROLL-CONTENT-WAIT-TIMEOUT",
                "Pending pre-roll began after waiting 10000ms for content readiness.",
                mapOf("breakId" to heldBreakId, "waitMs" to PRE_ROLL_CONTENT_WAIT_TIMEOUT_MS))
        }
    }

    // -------- Live session heartbeat --------

    /** Re-evaluates the break schedule, then arms a one-shot session-level start-deadline job for
     *  the next "break becomes live" moment. */
    internal fun onSchedulerTick() {
        // The scheduler is re-evaluated first, then the pre-marker trigger is refreshed from the
        // new schedule.
        deps.breakScheduler.tick()
        preMarkerTrigger.refresh()
        val deadline = deps.breakScheduler.nextStartDeadlineMs ?: return
        // Only one deadline job runs at a time; an earlier deadline seen meanwhile waits until the
        // current job finishes or is cancelled.
        if (state.startDeadlineJob != null) return
        state.startDeadlineJob = deps.scope.launch { startDeadline(deadline) }
    }

    private suspend fun startDeadline(deadlineMs: Double) {
        // The deadline is the time until the break starts: 180 waits 180 ms. A deadline of zero
        // or less ticks immediately.
        val delayMs = deadlineMs.toLong()
        if (delayMs > 0) delay(delayMs)
        // Cleared before ticking, so onSchedulerTick below can arm the next deadline.
        state.startDeadlineJob = null
        if (!state.sessionActive) return
        // The scheduler is ticked here and again inside onSchedulerTick, which also re-arms the
        // next deadline.
        deps.breakScheduler.tick()
        onSchedulerTick()
    }

    // -------- Manifest polling --------

    private fun startManifestPolling() {
        // Polled manifests and poll failures feed onManifestPolled and onManifestPollFailed; both
        // ignore calls once the session is inactive.
        deps.manifestSource.startPolling(
            { manifest -> onManifestPolled(manifest) },
            { cause -> onManifestPollFailed(cause) },
        )
    }

    /**
     * Records [assetParameters] as the manifest's asset parameters when they differ from the
     * current ones, and pushes them to the renderer unless the session was replaced meanwhile.
     */
    private fun pushChangedManifestAssetParameters(assetParameters: Map<String, String>?) {
        // Equal parameters, as judged by sameAssetParameters, cause no state change and no
        // renderer push.
        if (sameAssetParameters(state.manifestAssetParameters, assetParameters)) return
        state.manifestAssetParameters = assetParameters
        // State updates at once, but the renderer update is launched. The captured generation
        // keeps a launch that runs after a session change from overwriting the new session's
        // renderer parameters.
        val generation = state.sessionGeneration
        deps.scope.launch {
            if (generation != state.sessionGeneration) return@launch
            deps.renderer.setManifestAssetParameters(assetParameters)
        }
    }

    /** The asset parameters the current delivery mode takes from [manifest]. */
    private fun manifestSessionAssetParameters(manifest: BreakManifest): Map<String, String>? {
        // A steered SSAI session takes its parameters from the stitched-stream entry; otherwise
        // they come from the GAM vendor resolution. Either may be null.
        if (state.steeredSsaiActive) {
            return resolveStitchedStreamVendor(manifest.vendorConfiguration)?.assetParameters
        }
        return resolveGamVendorConfiguration(manifest).sgaiAssetParameters
    }

    /**
     * Adopts a polled manifest: starts a channel switch when the channel changed (deferred while
     * a break or SSB session is active), otherwise queues it as a manifest update.
     */
    private fun onManifestPolled(manifest: BreakManifest) {
        if (!state.sessionActive) return
        // The manifest-polled diagnostic is emitted before any channel-switch or update handling
        // below.
        deps.diagnose(
            "DA-MANIFEST-POLLED",
            "Manifest polled",
            mapOf(
                "breaks" to manifest.breaks.size,
                "newBreakIds" to manifest.breaks.map { it.id }
                    .filter { breakId -> state.seenManifestBreakIds.add(breakId) },
                "pollingIntervalSeconds" to deps.manifestSource.currentPollingIntervalSeconds))
        val previous = state.sessionManifest
        // With no previous manifest, no switch can be detected.
        val channelSwitch = previous?.let { detectChannelSwitch(it, manifest) }
        // A channel switch waits for the active break (or SSB session) to end.
        val breakActive = deps.breakScheduler.getActiveBreak() != null || state.ssb != null
        // && binds tighter than ||. Once a switch is pending, every later poll replaces the
        // pending manifest, even one without a channel change, so the latest manifest wins when
        // the switch is finally applied.
        if (state.pendingChannelSwitch != null || channelSwitch != null && breakActive) {
            state.pendingChannelSwitch = manifest
            deps.log("Channel switch deferred until the active break ends")
            return
        }
        if (channelSwitch != null) {
            // sessionManifest updates before the launch, so the next poll compares against the new
            // channel rather than detecting the same switch again.
            state.sessionManifest = manifest
            state.pendingManifestUpdate = null
            // Launched because switchChannel suspends and this callback does not.
            deps.scope.launch { switchChannel(manifest, channelSwitch) }
            return
        }
        // Polls without a channel change are queued on the event boundary handler rather than
        // applied here.
        eventBoundaryHandler.queueManifestUpdate(manifest)
    }

    private fun onManifestPollFailed(cause: Throwable) {
        // Poll failures are only reported; the session keeps running.
        if (!state.sessionActive) return
        deps.diagnose("DA-MANIFEST-POLL-FAILED", cause.message ?: cause.toString(), null)
    }

    /**
     * Applies a manifest update to the active session: drops a held pre-roll the manifest no
     * longer carries, adopts vendor configurations and slate, pushes changed asset parameters and
     * updates the scheduler and pause surface.
     */
    private fun applyManifestUpdate(manifest: BreakManifest) {
        if (!state.sessionActive) return
        val heldBreakId = state.heldImmediatePreRollId
        // A held pre-roll whose break id the new manifest no longer lists is released.
        if (heldBreakId != null && manifest.breaks.none { it.id == heldBreakId }) {
            clearHeldImmediatePreRoll()
        }
        adoptExternalVendorConfigurations(deps, manifest)
        adoptSlate(deps, manifest)
        // The delivery mode is compared against the pinned one but never changed here.
        checkPolledDeliveryMode(manifest)
        pushChangedManifestAssetParameters(manifestSessionAssetParameters(manifest))
        // On a steered stream the scheduler and pause controller get the filtered manifest,
        // matching what activateSession gave them.
        val scheduleManifest =
            if (state.steeredSsaiActive) filterSsaiClientBreaks(manifest) else manifest
        deps.breakScheduler.updateManifest(scheduleManifest)
        deps.pauseAdController.updateManifest(scheduleManifest)
    }

    /** Applies a deferred channel switch after the active break ends, if one is pending. */
    fun applyPendingChannelSwitch() {
        // Not applied while an SSB session is active; the switch stays pending.
        if (!state.sessionActive || state.ssb != null) return
        val nextManifest = state.pendingChannelSwitch ?: return
        // Cleared before the previous-manifest check, so when no previous manifest exists the
        // pending manifest is dropped.
        state.pendingChannelSwitch = null
        val previous = state.sessionManifest ?: return
        // Detected again against the current sessionManifest. If the channel no longer differs,
        // the manifest is treated as an ordinary update.
        val channelSwitch = detectChannelSwitch(previous, nextManifest)
        if (channelSwitch != null) {
            // Launched because switchChannel suspends.
            deps.scope.launch { switchChannel(nextManifest, channelSwitch) }
        } else {
            eventBoundaryHandler.queueManifestUpdate(nextManifest)
        }
    }

    /**
     * Switches the session onto the steered stitched stream of [manifest]'s vendor entry and
     * rebuilds the scheduler and pause surface from it. Returns false, after a diagnostic, when
     * no stitched stream is available or the switch fails.
     */
    internal suspend fun switchToSteeredSsai(
        manifest: BreakManifest,
        config: SessionConfig,
        preserveSchedulerLedgers: Boolean = false
    ): Boolean {
        // Without a stitched stream the method returns false and the session stays in SGAI.
        val vendorStream = resolveStitchedStreamVendor(manifest.vendorConfiguration)
        if (vendorStream == null) {
            deps.diagnose(
                "DA-SSAI-UNAVAILABLE",
                "Channel switch resolved ssai delivery but no vendor configuration provides a " +
                    "stitched stream; the session stays in sgai.",
                mapOf(
                    "manifestUrl" to state.resolvedManifestUrl,
                    "previousMode" to "sgai"))
            return false
        }
        // Runtime asset parameters and macros survive the GAM session teardown.
        val preservedRuntimeParams = state.runtimeAssetParameters
        // Config parameters seed the steered session; an empty map becomes null.
        val bootstrapParams =
            config.assetParameters.takeIf { it.isNotEmpty() }

        // The GAM session is ended first. Setting session parameters and macros replaces the
        // runtime macros, which are therefore re-applied right after.
        deps.renderer.endGamSession()
        deps.renderer.setSessionAssetParameters(bootstrapParams)
        deps.renderer.setSessionAssetParameterMacros(
            config.effectiveAssetParameterMacros())
        val preservedMacros = state.runtimeAssetParameterMacros.takeIf { it.isNotEmpty() }
        if (preservedMacros != null) {
            deps.renderer.updateAssetParameterMacros(preservedMacros)
        }
        if (preservedRuntimeParams != null) {
            deps.renderer.updateAssetParameters(preservedRuntimeParams)
        }
        // Set before the try block, so endSteeredSsai in the catch really tears the routing down.
        state.steeredSsaiActive = true
        deps.diagnose(
            "DA-SESSION-STARTING",
            "Channel switch: ssai-live-stream",
            mapOf("step" to "ssai-live-stream", "manifestUrl" to state.resolvedManifestUrl))
        try {
            state.manifestAssetParameters = vendorStream.assetParameters
            val streamUrl = deps.renderer.startSteeredSsaiSession(
                vendorStream, bootstrapParams)
            if (preservedRuntimeParams != null) {
                // Runtime parameters are applied again once the steered session has started.
                deps.renderer.updateAssetParameters(preservedRuntimeParams)
            }
            deps.player.on(PlayerAdapterEvent.TIMEDMETADATA, deps.onSsaiTimedMetadata)
            deps.player.load(streamUrl)
            val slottedManifest = filterSsaiClientBreaks(manifest)
            // On an event boundary applyEventBoundary keeps the scheduler's records; a channel
            // change resets the scheduler for the new channel.
            if (preserveSchedulerLedgers) {
                deps.breakScheduler.applyEventBoundary(slottedManifest)
            } else {
                deps.breakScheduler.resetForChannelSwitch(slottedManifest)
            }
            deps.pauseAdController.updateManifest(slottedManifest)
            // Content never keeps playing during breaks on a steered stream.
            deps.renderer.setBreakResumePolicy(
                config.adInsertionType, manifest.timebase, false)
            return true
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Throwable) {
            // A failure returns false after the routing is undone; switchChannel then keeps SGAI
            // and applies a same-mode switch.
            deps.diagnose("DA-SSAI-SESSION-FAILED", e.message ?: e.toString(), null)
            endSteeredSsai()
            return false
        }
    }

    /**
     * Switches a steered-SSAI session back to GAM/SGAI for [manifest]: ends the steered routing,
     * rebuilds the scheduler and pause surface, and starts a fresh GAM session.
     */
    internal suspend fun switchToSgai(
        manifest: BreakManifest,
        config: SessionConfig,
        generation: Long,
        preserveSchedulerLedgers: Boolean = false
    ) {
        // Steered routing and timed-metadata handling stop before the scheduler is rebuilt.
        endSteeredSsai()
        if (preserveSchedulerLedgers) {
            deps.breakScheduler.applyEventBoundary(manifest)
        } else {
            deps.breakScheduler.resetForChannelSwitch(manifest)
        }
        deps.pauseAdController.updateManifest(manifest)
        // The continue-content setting applies again, now that the stream is no longer steered.
        deps.renderer.setBreakResumePolicy(
            config.adInsertionType, manifest.timebase, deps.continueContentDuringBreakEnabled)
        // Runtime parameters are captured before endGamSession and re-applied after the new start,
        // unless the session went stale.
        val preservedRuntimeParams = state.runtimeAssetParameters
        val sessionParams = config.assetParameters.takeIf { it.isNotEmpty() }
        deps.renderer.endGamSession()
        deps.renderer.setSessionAssetParameters(sessionParams)
        deps.renderer.setSessionAssetParameterMacros(
            config.effectiveAssetParameterMacros())
        val preservedMacros = state.runtimeAssetParameterMacros.takeIf { it.isNotEmpty() }
        if (preservedMacros != null) {
            deps.renderer.updateAssetParameterMacros(preservedMacros)
        }
        // No initialStart, so the GAM start is deferred only if the scheduler still reports the ad
        // start delay as active.
        startGamForManifest(
            manifest = manifest,
            sessionParams = sessionParams,
            startStep = startStepReporter(),
            generation = generation)
        // The GAM start may suspend; a replaced session must not receive these runtime parameters.
        if (isSessionGenerationStale(generation)) return
        if (preservedRuntimeParams != null) {
            deps.renderer.updateAssetParameters(preservedRuntimeParams)
        }
    }

    /**
     * Switches the live session onto [manifest] after a channel change or, with
     * [eventBoundary], an event boundary. Resolves the target's delivery mode and moves into
     * steered SSAI, back to SGAI, or stays in the same mode; then restarts content scheduling
     * and emits an [AdChannelChangeEvent]. While it runs,
     * [SessionState.channelSwitchInFlight] keeps another switch from starting.
     */
    private suspend fun switchChannel(
        manifest: BreakManifest,
        change: ChannelSwitch,
        eventBoundary: Boolean = false,
        rawManifest: BreakManifest = manifest
    ) {
        // A switch requested while another is in flight is dropped, not queued.
        if (state.channelSwitchInFlight) return
        val config = state.sessionConfig ?: return
        // The effective manifest is preferred as the comparison base for the same-mode switch.
        val previousManifest = state.effectiveSessionManifest ?: state.sessionManifest ?: return

        // The VOD start gate and any held pre-roll belong to the old manifest and are cleared
        // before switching.
        resetContentPlaybackStart()
        clearHeldImmediatePreRoll()

        // On a channel change, resolve the event active at the playhead.
        val effectiveManifest: BreakManifest
        // On an event boundary the caller has already resolved the manifest. On a channel change
        // the event is resolved at the player's programDateTime, or at the clock time when that is
        // null.
        if (eventBoundary) {
            effectiveManifest = manifest
        } else {
            val playhead = deps.player.programDateTime ?: deps.clock.now()
            val resolved = eventBoundaryHandler.resolveEventAtPosition(rawManifest, playhead)
            state.activeEventId = resolved.eventId
            effectiveManifest = resolved.manifest
        }

        // Event boundaries always report EVENT_BOUNDARY; channel changes use the detected change's
        // own reason.
        val reason =
            if (eventBoundary) AdChannelChangeReason.EVENT_BOUNDARY else change.reason
        deps.diagnose(
            "DA-MANIFEST-CHANNEL-CHANGED",
            "Manifest channel changed (${reason.value}): ${change.previousChannelId ?: "none"} -> " +
                "${change.channelId ?: "none"}",
            mapOf(
                "previousChannelId" to change.previousChannelId,
                "channelId" to change.channelId,
                "eventId" to state.activeEventId,
                "reason" to reason.value,
                "manifestUrl" to state.resolvedManifestUrl))

        // The raw manifest is kept for switch detection and the effective one for scheduling, as
        // in startSession.
        state.sessionManifest = rawManifest
        state.effectiveSessionManifest = effectiveManifest
        // Any queued update predates the switch and is discarded.
        state.pendingManifestUpdate = null

        deps.externalPlayback.managed =
            resolveSsbStream(effectiveManifest.vendorConfiguration) != null

        // Set right before try, so finally clears it on completion, early return or exception
        // alike.
        state.channelSwitchInFlight = true
        val generation = state.sessionGeneration
        // A session with no pinned mode is treated as SGAI.
        val beforeMode = state.sessionDeliveryMode ?: DeliveryMode.SGAI
        try {
            val resolvedAfter = resolveSessionDeliveryMode(
                effectiveManifest,
                if (eventBoundary) DeliveryModeSource.EVENT_BOUNDARY
                else DeliveryModeSource.CHANNEL_SWITCH)
            // An event boundary keeps the CMCD session and only updates its event id; a channel
            // change restarts both CMCD and lens sessions.
            if (eventBoundary) {
                deps.cmcdAdReporter.updateEventId(state.activeEventId)
            } else {
                deps.cmcdAdReporter.onSessionEnd()
                deps.cmcdAdReporter.onSessionStart(effectiveManifest)
                deps.lensReporter().endSession()
                deps.lensReporter().startSession()
            }

            when {
                // resolveSessionDeliveryMode has already pinned SSAI. When the stream cannot be
                // started, the pinned mode is reset to SGAI and a same-mode switch follows.
                resolvedAfter == DeliveryMode.SSAI && beforeMode == DeliveryMode.SGAI -> {
                    val switched = switchToSteeredSsai(effectiveManifest, config, eventBoundary)
                    if (isSessionGenerationStale(generation)) return
                    if (!switched) {
                        // The steered stream is unavailable: stay in SGAI.
                        state.sessionDeliveryMode = DeliveryMode.SGAI
                        applySameModeChannelSwitch(
                            previousManifest, effectiveManifest, config, generation, eventBoundary)
                    }
                }
                // SSAI to SGAI ends the steered stream and starts a fresh GAM session.
                resolvedAfter == DeliveryMode.SGAI && beforeMode == DeliveryMode.SSAI -> switchToSgai(
                    effectiveManifest, config, generation, eventBoundary)
                else -> applySameModeChannelSwitch(
                    previousManifest, effectiveManifest, config, generation, eventBoundary)
            }
            // Returning inside try still runs finally.
            if (isSessionGenerationStale(generation)) return
        } finally {
            state.channelSwitchInFlight = false
            // For event boundaries, break starts are released whether the switch completed,
            // returned early or threw.
            if (eventBoundary) deps.breakScheduler.releaseBreakStarts()
        }
        // A session that ended during the switch gets no VOD restart, vendor adoption or event.
        if (!state.sessionActive) return
        // MEDIATIME manifests restart the VOD start gate, with client breaks filtered on a steered
        // stream.
        if (effectiveManifest.timebase == Timebase.MEDIATIME) {
            val target = if (state.steeredSsaiActive) filterSsaiClientBreaks(effectiveManifest) else effectiveManifest
            vodPlayback.start(target)
        }
        adoptExternalVendorConfigurations(deps, effectiveManifest)
        adoptSlate(deps, effectiveManifest)
        deps.startLivePushback()
        // The event reports the mode before and after; after falls back to before when none is
        // pinned, and a missing manifest URL is sent as an empty string.
        deps.emit(
            AdChannelChangeEvent(
                change.previousChannelId,
                change.channelId,
                state.activeEventId,
                reason,
                state.resolvedManifestUrl ?: "",
                SessionDeliveryMode.of(beforeMode),
                SessionDeliveryMode.of(state.sessionDeliveryMode ?: beforeMode),
                deps.clock.now()))
    }

    /** Step reporter handed to GAM starts during a channel switch. */
    private fun startStepReporter(): (String) -> Unit =
        { step -> logChannelSwitchStep(step) }

    /**
     * A channel switch whose target resolves the same delivery mode: rebuilds the scheduler and
     * pause surface from [manifest] and, for an SGAI session whose GAM pod identity changed,
     * adopts a prepared GAM session or starts a new one. Otherwise only the changed manifest
     * asset parameters are pushed.
     */
    private suspend fun applySameModeChannelSwitch(
        previous: BreakManifest,
        manifest: BreakManifest,
        config: SessionConfig,
        generation: Long,
        preserveSchedulerLedgers: Boolean
    ) {
        // Snapshot of the steered flag, used for both the scheduler manifest and the resume
        // policy.
        val steeredSsaiActive = state.steeredSsaiActive
        val targetScheduleManifest = if (steeredSsaiActive)
            filterSsaiClientBreaks(manifest) else manifest
        if (preserveSchedulerLedgers) {
            deps.breakScheduler.applyEventBoundary(targetScheduleManifest)
        } else {
            deps.breakScheduler.resetForChannelSwitch(targetScheduleManifest)
        }
        deps.pauseAdController.updateManifest(targetScheduleManifest)
        deps.renderer.setBreakResumePolicy(
            config.adInsertionType,
            manifest.timebase,
            deps.continueContentDuringBreakEnabled && !steeredSsaiActive)

        // A steered session, or an unchanged GAM pod identity, keeps the running session and only
        // pushes changed asset parameters.
        if (steeredSsaiActive || !gamPodIdentityChanged(previous, manifest)) {
            pushChangedManifestAssetParameters(manifestSessionAssetParameters(manifest))
            return
        }
        // Runtime parameters are captured before any GAM teardown and restored at the end.
        val preservedRuntimeParams = state.runtimeAssetParameters
        val sessionParams = config.assetParameters.takeIf { it.isNotEmpty() }
        val resolution = resolveGamVendorConfiguration(manifest)
        // On an event boundary, a GAM session prepared for the target may be adopted.
        val startupIdentity = resolution.identity
        // Adoption is tried only on event boundaries with a resolved identity; && short-circuits,
        // so adoptPreparedGamSession is not called otherwise.
        val adoptedPod = preserveSchedulerLedgers && startupIdentity != null &&
            deps.renderer.adoptPreparedGamSession(
                startupIdentity,
                resolution.sgaiAssetParameters)
        // Without an adopted session, the old GAM session is ended and a new one started with
        // config parameters.
        if (!adoptedPod) {
            deps.renderer.endGamSession()
            deps.renderer.setSessionAssetParameters(sessionParams)
            deps.renderer.setSessionAssetParameterMacros(
                config.effectiveAssetParameterMacros())
            // Restore the runtime macros the session setter above replaced.
            val preserved = state.runtimeAssetParameterMacros.takeIf { it.isNotEmpty() }
            if (preserved != null) deps.renderer.updateAssetParameterMacros(preserved)
            startGamForManifest(
                manifest = manifest,
                sessionParams = sessionParams,
                startStep = startStepReporter(),
                generation = generation)
        } else {
            // An adopted session still goes through startGamForManifest for asset parameters and
            // diagnostics, but sessionAlreadyStarted skips the start itself.
            startGamForManifest(
                manifest = manifest,
                sessionParams = sessionParams,
                startStep = startStepReporter(),
                generation = generation,
                sessionAlreadyStarted = true)
        }
        // GAM starts may suspend, and a replaced session must not receive the runtime parameters.
        if (isSessionGenerationStale(generation)) return
        preservedRuntimeParams?.let { deps.renderer.updateAssetParameters(it) }
    }

    /**
     * elapsedMs counts from the session's startedAt; for example, a start at 1000 and a step at
     * 1250 report 250.
     */
    private fun logStartStep(manifestUrl: String, startedAt: Long, step: String) {
        deps.diagnose(
            "DA-SESSION-STARTING",
            "Session start: $step",
            mapOf("step" to step, "manifestUrl" to manifestUrl, "elapsedMs" to (deps.clock.now() - startedAt)))
    }

    /**
     * Channel-switch steps reuse the DA-SESSION-STARTING code, but report no elapsed time.
     */
    private fun logChannelSwitchStep(step: String) {
        deps.diagnose(
            "DA-SESSION-STARTING",
            "Channel switch: $step",
            mapOf("step" to step, "manifestUrl" to state.resolvedManifestUrl))
    }

    /** True when the session ended or was replaced since [generation] was captured. */
    private fun isSessionGenerationStale(generation: Long): Boolean {
        // Only an exact match with the current generation counts as fresh.
        if (generation == state.sessionGeneration) return false
        // Logged on every stale detection, so one aborted start can log this more than once.
        deps.log("Session start aborted — the session ended or was replaced while starting")
        return true
    }
}

/** How long a held immediate pre-roll waits for content readiness before it starts anyway. */
private const val PRE_ROLL_CONTENT_WAIT_TIMEOUT_MS = 10_000L
