/*
 * Decides, for a live wall-clock session, when playback moves from one event to the next, and what
 * each poll tick does about it: apply a queued manifest, switch events in place, or start a
 * channel switch. queueManifestUpdate records the newest manifest and either applies it at once or
 * parks it in state.pendingManifestUpdate. handleEventBoundaryTick drains that pending value once
 * it knows which event is at the playhead. Both read and write the shared SessionState, while the
 * constructor lambdas do the actual apply, mode-resolution and switch work. Near a boundary, the
 * same tick also prepares or discards a GAM session for the next event.
 */
package com.zalsalin.optiview.ads.sdk.session

import com.zalsalin.optiview.ads.core.AdChannelChangeReason
import com.zalsalin.optiview.ads.core.BreakManifest
import com.zalsalin.optiview.ads.core.ChannelSwitch
import com.zalsalin.optiview.ads.core.DeliveryMode
import com.zalsalin.optiview.ads.core.DeliveryModeSource
import com.zalsalin.optiview.ads.core.GamSessionIdentity
import com.zalsalin.optiview.ads.core.GamVendorConfigurationResult
import com.zalsalin.optiview.ads.core.ResolvedEventManifest
import com.zalsalin.optiview.ads.core.SessionDeliveryMode
import com.zalsalin.optiview.ads.core.Timebase
import com.zalsalin.optiview.ads.core.decideDeliveryMode
import com.zalsalin.optiview.ads.core.detectChannelSwitch
import com.zalsalin.optiview.ads.core.filterSsaiClientBreaks
import com.zalsalin.optiview.ads.core.getDeviceProfile
import com.zalsalin.optiview.ads.core.gamPodIdentityChanged
import com.zalsalin.optiview.ads.core.nextEventBoundaryMs
import com.zalsalin.optiview.ads.core.resolveEventManifest
import com.zalsalin.optiview.ads.core.resolveGamVendorConfiguration
import com.zalsalin.optiview.ads.sdk.AdChannelChangeEvent
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

/**
 * Decides which injected action to run and in what order; the owning session supplies the actions
 * themselves.
 */
internal class SessionEventBoundaryHandler(
  private val state: SessionState,
  private val deps: SessionStarterDeps,
  private val resolveSessionDeliveryMode: (BreakManifest, DeliveryModeSource) -> DeliveryMode,
  private val applyManifestUpdate: (BreakManifest) -> Unit,
  private val pushChangedManifestAssetParameters: (Map<String, String>?) -> Unit,
  private val manifestSessionAssetParameters: (BreakManifest) -> Map<String, String>?,
  private val switchChannel: suspend (BreakManifest, ChannelSwitch, Boolean, BreakManifest) -> Unit,
) {
  /**
   * Wall-clock multi-event ([BreakManifest.timebase] WALLCLOCK, live): defer the manifest
   * update to the next event-boundary tick. VOD / non-wallclock: apply immediately.
   */
  fun queueManifestUpdate(manifest: BreakManifest) {
    // Updated even when deferred, so later ticks resolve events against the newest manifest.
    state.sessionManifest = manifest
    val defer =
      manifest.timebase == Timebase.WALLCLOCK && deps.player.isLive != false
    if (defer) {
      state.pendingManifestUpdate = manifest
      return
    }
    // Cleared so that an older deferred manifest cannot overwrite this one on a later tick.
    state.pendingManifestUpdate = null
    state.effectiveSessionManifest = manifest
    applyManifestUpdate(manifest)
  }

  /**
   * Poll tick: event boundary handling, queued manifest apply and near-boundary GAM session
   * preload. Returns false while a channel switch is in flight or was just launched on
   * [deps.scope], true otherwise.
   */
  fun handleEventBoundaryTick(positionMs: Long?): Boolean {
    val sessionManifest = state.sessionManifest ?: return true
    if (!state.sessionActive) return true
    val wallClockBoundary =
      sessionManifest.timebase == Timebase.WALLCLOCK && deps.player.isLive != false
    // Non-wallclock or non-live sessions only flush a pending update, such as one deferred while
    // isLive was still null.
    if (!wallClockBoundary) {
      val pending = state.pendingManifestUpdate
      if (pending != null) {
        state.pendingManifestUpdate = null
        state.effectiveSessionManifest = pending
        applyManifestUpdate(pending)
      }
      return true
    }
    // Never resolve, preload, or switch at an unknown position.
    if (positionMs == null) return true
    val pending = state.pendingManifestUpdate
    // A pending manifest wins so that the lookup uses the newest schedule.
    val effective = pending ?: sessionManifest
    val anchor = resolveEventAtPosition(effective, positionMs)
    // Same event as before: a pending update is applied as the resolved event's manifest, not the
    // whole multi-event manifest.
    if (anchor.eventId == state.activeEventId) {
      if (pending != null) {
        state.pendingManifestUpdate = null
        state.effectiveSessionManifest = anchor.manifest
        applyManifestUpdate(anchor.manifest)
      }
      preloadGamSessionNearBoundary(effective, positionMs)
      return true
    }
    if (state.channelSwitchInFlight) return false
    // Do not flip activeEventId while a break is active; the event change stays pending.
    if (deps.breakScheduler.getActiveBreak() != null) return true

    // Falls back to the raw session manifest before any event manifest has been applied.
    val fromManifest = state.effectiveSessionManifest ?: sessionManifest
    val nextManifest = anchor.manifest
    val deviceProfile = getDeviceProfile(deps.renderer.variantSelectionInputs())
    val nextMode = decideDeliveryMode(
      nextManifest,
      deviceProfile,
      deps.configuredDeliveryMode,
      DeliveryModeSource.EVENT_BOUNDARY,
    ).mode
    // A delivery-mode change alone also triggers a switch, e.g. the same channel going from SGAI
    // to SSAI; the target then falls back to the source channel id.
    val switch =
      detectChannelSwitch(fromManifest, nextManifest)
        ?: if (nextMode != state.sessionDeliveryMode) {
          ChannelSwitch(
            previousChannelId = fromManifest.channelId,
            channelId = nextManifest.channelId ?: fromManifest.channelId,
            reason = AdChannelChangeReason.EVENT_BOUNDARY,
          )
        } else {
          null
        }
    if (pending != null) {
      state.pendingManifestUpdate = null
    }
    // Break starts stay held until the boundary has been applied.
    deps.breakScheduler.holdBreakStarts()
    // Set before the switch is launched, so a later tick that resolves the same event takes the
    // same-event path instead of starting another switch.
    state.activeEventId = anchor.eventId
    if (switch != null) {
      // The finally releases the hold taken above even if switchChannel throws or the coroutine is
      // cancelled.
      deps.scope.launch {
        try {
          switchChannel(nextManifest, switch, true, effective)
        } finally {
          deps.breakScheduler.releaseBreakStarts()
        }
      }
      return false
    }
    // The in-place path releases break starts in finally even if any apply step throws.
    try {
      state.effectiveSessionManifest = nextManifest
      // Read before the target mode is resolved, so the emitted event carries the prior mode; SGAI
      // is assumed when none is set yet.
      val sourceMode = state.sessionDeliveryMode ?: DeliveryMode.SGAI
      val targetMode = resolveSessionDeliveryMode(nextManifest, DeliveryModeSource.EVENT_BOUNDARY)
      adoptExternalVendorConfigurations(deps, nextManifest)
      adoptSlate(deps, nextManifest)
      pushChangedManifestAssetParameters(manifestSessionAssetParameters(nextManifest))
      // Under steered SSAI, client-side breaks are removed before the scheduler and pause-ad
      // controller see the manifest.
      val scheduledManifest =
        if (state.steeredSsaiActive) filterSsaiClientBreaks(nextManifest) else nextManifest
      deps.breakScheduler.applyEventBoundary(scheduledManifest)
      deps.pauseAdController.updateManifest(scheduledManifest)
      deps.cmcdAdReporter.updateEventId(anchor.eventId)
      val targetChannelId = nextManifest.channelId ?: fromManifest.channelId
      val manifestUrl = state.resolvedManifestUrl
      // Without a resolved manifest URL, the boundary is applied but no change event is emitted.
      if (manifestUrl != null) {
        val switchEvent =
          AdChannelChangeEvent(
            fromManifest.channelId ?: targetChannelId,
            targetChannelId,
            anchor.eventId,
            AdChannelChangeReason.EVENT_BOUNDARY,
            manifestUrl,
            SessionDeliveryMode.of(sourceMode),
            SessionDeliveryMode.of(targetMode),
            deps.clock.now(),
          )
        deps.emit(switchEvent)
      }
    } finally {
      deps.breakScheduler.releaseBreakStarts()
    }
    return true
  }

  /**
   * Resolves the event manifest for [positionMs] when the [BreakManifest.timebase] is
   * WALLCLOCK on a live stream; otherwise returns the manifest itself with its event id.
   */
  fun resolveEventAtPosition(
    manifest: BreakManifest,
    positionMs: Long,
  ): ResolvedEventManifest =
    if (manifest.timebase == Timebase.WALLCLOCK && deps.player.isLive != false) {
      resolveEventManifest(manifest, positionMs)
    } else {
      ResolvedEventManifest(manifest, manifest.eventId)
    }

  /**
   * Prepares the next event's GAM session when its boundary lies within the preload window;
   * otherwise discards any prepared session.
   */
  private fun preloadGamSessionNearBoundary(
    manifest: BreakManifest,
    positionMs: Long,
  ) {
    // Kept only if 0 to 8000 ms ahead: at position 100_000, a boundary at 106_000 is kept (6_000),
    // one at 109_000 is dropped (9_000).
    val boundaryMs =
      nextEventBoundaryMs(manifest, positionMs)
        ?.takeIf { it - positionMs in 0..NEXT_EVENT_PRELOAD_WINDOW_MS }
    if (boundaryMs == null || state.steeredSsaiActive) {
      deps.renderer.discardPreparedGamSession()
      return
    }
    // Both delivery modes are decided with the event-boundary source.
    val currentEventManifest = resolveEventAtPosition(manifest, positionMs).manifest
    // The next event is resolved at the boundary instant itself.
    val nextEventManifest = resolveEventAtPosition(manifest, boundaryMs).manifest
    val profile = getDeviceProfile(deps.renderer.variantSelectionInputs())
    val currentMode = decideDeliveryMode(
      currentEventManifest,
      profile,
      deps.configuredDeliveryMode,
      DeliveryModeSource.EVENT_BOUNDARY,
    ).mode
    val nextMode = decideDeliveryMode(
      nextEventManifest,
      profile,
      deps.configuredDeliveryMode,
      DeliveryModeSource.EVENT_BOUNDARY,
    ).mode
    val gamConfiguration = resolveGamVendorConfiguration(nextEventManifest)
    val identity = gamConfiguration.identity
    val currentIdentity = resolveGamVendorConfiguration(currentEventManifest).identity
    // A GAM break must start within the preload window after the boundary.
    val hasGamAtBoundary = nextEventManifest.breaks.any { breakEntry ->
      val startMs = (breakEntry.start as? String)?.let { start ->
        runCatching {
          OffsetDateTime.parse(start, DateTimeFormatter.ISO_DATE_TIME).toInstant().toEpochMilli()
        }.getOrNull()
      }
      startMs != null &&
        startMs >= boundaryMs &&
        startMs <= boundaryMs + NEXT_EVENT_PRELOAD_WINDOW_MS &&
        breakEntry.variants.any { variant -> variant.assets.any { it.vendor == "gam" } }
    }
    // Preloading needs SGAI on both sides, a next-event GAM identity with a different custom asset
    // key, a changed pod identity and a GAM break just after the boundary; any miss drops a
    // prepared session.
    if (
      currentMode != DeliveryMode.SGAI ||
      nextMode != DeliveryMode.SGAI ||
      identity == null ||
      currentIdentity?.customAssetKey == identity.customAssetKey ||
      !gamPodIdentityChanged(currentEventManifest, nextEventManifest) ||
      !hasGamAtBoundary
    ) {
      deps.renderer.discardPreparedGamSession()
      return
    }
    // One key per boundary and identity; a duplicate add returns false, so later ticks in the
    // window neither preload again nor discard.
    val key = "$boundaryMs:${identity.networkCode}:${identity.customAssetKey}"
    if (!state.eventSessionPreloadKeys.add(key)) return
    // Set synchronously, before the asynchronous preload starts.
    deps.renderer.setGamPodPreloadIdentity(identity)
    deps.scope.launch {
      // A preload failure is swallowed; its key stays recorded, so that boundary is not retried.
      runCatching {
        preloadGamSession(identity, gamConfiguration, boundaryMs)
      }
    }
  }

  /**
   * Prepares the GAM session of the next event with its SGAI asset parameters; a diagnostic is
   * sent only when the renderer prepared one, and a failure is only logged.
   */
  private suspend fun preloadGamSession(identity: GamSessionIdentity, vendorResult: GamVendorConfigurationResult, boundaryMs: Long?) {
    try {
      if (deps.renderer.prepareNextGamSession(identity, vendorResult.sgaiAssetParameters)) {
        deps.diagnose(
          "DA-GAM-SESSION-PRELOADED",
          "GAM session preloaded for the next event.",
          mapOf("boundaryMs" to boundaryMs, "networkCode" to identity.networkCode, "customAssetKey" to identity.customAssetKey),
        )
      }
    } catch (cause: Exception) {
      deps.log("Next-event GAM session preload failed: ${cause.message ?: cause}")
    }
  }
}
