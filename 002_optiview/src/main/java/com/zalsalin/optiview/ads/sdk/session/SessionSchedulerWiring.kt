/*
 * Connects a session's break scheduler and ticker to the rest of the session and gates each break
 * against the stream's GAM pod identity. The scheduler calls back through tryStartBreak, which
 * asks decideGamBreakAction whether to start, defer or skip preloading. Started breaks run in
 * deps.scope with a generation captured once per start. Aborted or skipped breaks release a held
 * pre-roll before the lifecycle is told. Every ticker tick drives the held pre-roll, the
 * scheduler, pause ads and the external playback status, all sharing one SessionState.
 */
package com.zalsalin.optiview.ads.sdk.session

import com.zalsalin.optiview.ads.core.AdBreakSkipReason
import com.zalsalin.optiview.ads.core.Break
import com.zalsalin.optiview.ads.core.BreakStartContext
import com.zalsalin.optiview.ads.core.Timebase
import com.zalsalin.optiview.ads.core.gamPodIdentityMismatches
import com.zalsalin.optiview.ads.core.parseGamVendorParameters
import com.zalsalin.optiview.ads.core.resolveEventManifest
import com.zalsalin.optiview.ads.core.resolveGamVendorConfiguration
import java.time.OffsetDateTime
import kotlinx.coroutines.launch

/**
 * Decides how a wall-clock break relates to the stream session's GAM pod identity: [BreakStartDecision.NONE] when there is
 * nothing to gate, [BreakStartDecision.DEFER] when at least one GAM asset matches the pod identity resolved for the break's
 * start, and [BreakStartDecision.MISMATCH] when every GAM asset mismatches (each mismatched field is reported as a diagnostic).
 */
private fun decideGamBreakAction(state: SessionState, deps: SessionStarterDeps, breakInfo: Break): BreakStartDecision {
    // A pending manifest update, when present, takes precedence over the current session manifest.
    // With neither, there is nothing to compare against.
    val authoritative = state.pendingManifestUpdate ?: state.sessionManifest ?: return BreakStartDecision.NONE
    // Only wall-clock manifests are gated; a player that does not report liveness (null) is treated as live.
    if (authoritative.timebase != Timebase.WALLCLOCK || deps.player.isLive == false) return BreakStartDecision.NONE
    // Only breaks whose start is a String timestamp are gated; any other start type yields NONE.
    val wallclock = breakInfo.start as? String ?: return BreakStartDecision.NONE
    // runCatching turns an unparseable timestamp into null and so into NONE instead of an
    // exception. The epoch milliseconds select the event manifest in effect at the break's start.
    val epochMs = runCatching { OffsetDateTime.parse(wallclock).toInstant().toEpochMilli() }.getOrNull() ?: return BreakStartDecision.NONE
    // The GAM identity is read from the event manifest resolved for that instant, not from the
    // authoritative manifest as a whole.
    val gamConfig = resolveGamVendorConfiguration(resolveEventManifest(authoritative, epochMs).manifest)
    val identity = gamConfig.identity ?: return BreakStartDecision.NONE
    // Compare against the effective session manifest, falling back to the authoritative one.
    val sessionManifest = state.effectiveSessionManifest ?: authoritative
    // If the break's pod identity equals the session's current identity, the break belongs to the
    // running pod and is not gated.
    if (identity == resolveGamVendorConfiguration(sessionManifest).identity) return BreakStartDecision.NONE
    // Different pod: inspect the GAM assets' vendorParameters.
    val gamAssets = breakInfo.variants.flatMap { it.assets }.filter { it.vendor == "gam" && parseGamVendorParameters(it.vendorParameters) != null }
    if (gamAssets.isEmpty()) return BreakStartDecision.NONE
    // An asset matches when gamPodIdentityMismatches returns an empty list. A single match
    // anywhere is enough to defer.
    if (gamAssets.any { asset ->
            val params = parseGamVendorParameters(asset.vendorParameters) ?: return@any false
            gamPodIdentityMismatches(identity, params.networkCode, params.customAssetKey).isEmpty()
        }
    ) {
        // At least one asset matches the break's pod identity.
        return BreakStartDecision.DEFER
    }
    // Every asset is a GAM pod mismatch: report each mismatched field of the first asset.
    val asset = gamAssets.firstOrNull() ?: return BreakStartDecision.NONE
    val params = parseGamVendorParameters(asset.vendorParameters) ?: return BreakStartDecision.NONE
    // One diagnostic is emitted per mismatched field, and only for the first GAM asset. For
    // example, if both networkCode and customAssetKey differ, two diagnostics are raised; other
    // assets add none.
    gamPodIdentityMismatches(identity, params.networkCode, params.customAssetKey).forEach { mismatch ->
        deps.diagnose(
            "DA-GAM-POD-IDENTITY-MISMATCH",
            "GAM asset ${asset.id} skipped: vendorParameters.${mismatch.field} \"${mismatch.assetValue}\" does not match the stream session's \"${mismatch.sessionValue}\".",
            mapOf("assetId" to asset.id, "field" to mismatch.field, "assetValue" to mismatch.assetValue, "sessionValue" to mismatch.sessionValue),
        )
    }
    return BreakStartDecision.MISMATCH
}

/** Registers the break callbacks on the scheduler and starts the ticker. */
internal fun startSchedulerAndTicker(
    deps: SessionStarterDeps,
    state: SessionState,
    tickHeldPreRoll: () -> Unit,
    tickBreakScheduler: () -> Unit,
    clearHeldImmediatePreRoll: () -> Unit,
) {
    // The session generation is captured once for this start.
    val generation = state.sessionGeneration
    // All five callbacks are registered before the ticker starts, so they are in place before the
    // first tick calls tickBreakScheduler.
    deps.breakScheduler.start(
        onBreakStart = { b, startContext -> launchBreakStart(deps, generation, state, b, startContext) },
        onBreakApproaching = { b -> tryStartBreak(deps, state, b) },
        onBreakWarning = { b, warningSec, secondsUntil -> reportBreakWarning(deps, b, warningSec, secondsUntil) },
        onBreakAborted = { b -> abortBreak(state, clearHeldImmediatePreRoll, deps, b) },
        onBreakSkipped = { b, reason -> skipBreak(state, clearHeldImmediatePreRoll, deps, b, reason) },
    )

    deps.ticker.start { runSchedulerTick(tickHeldPreRoll, tickBreakScheduler, deps) }
}

/** Launches the break start in the session scope with the generation and start context captured at schedule time. */
private fun launchBreakStart(deps: SessionStarterDeps, generation: Long, state: SessionState, breakInfo: Break, startContext: BreakStartContext) {
    // The generation passed here is the value captured in startSchedulerAndTicker, not a fresh
    // read of state.sessionGeneration.
    deps.scope.launch { runBreakStartLifecycle(generation, state, deps, breakInfo, startContext) }
}

/**
 * Starts the break only for the session generation it was scheduled in; the content hold is
 * released afterwards, even when onBreakStart throws.
 */
private suspend fun runBreakStartLifecycle(generation: Long, state: SessionState, deps: SessionStarterDeps, breakInfo: Break, ctx: BreakStartContext) {
    if (generation != state.sessionGeneration) return
    try {
        deps.lifecycle.onBreakStart(breakInfo, ctx)
    } finally {
        releaseContentHold(state, deps.player)
    }
}

/** Preloads the break; a failure becomes a DA-PRELOAD-FAILED diagnostic and does not reach the scope. */
private suspend fun preloadBreak(deps: SessionStarterDeps, breakInfo: Break) {
    try {
        deps.renderer.preload(breakInfo)
    } catch (e: Throwable) {
        deps.diagnose("DA-PRELOAD-FAILED", e.message ?: e.toString(), mapOf("breakId" to breakInfo.id))
    }
}

/** Returns false while an ad is playing, when the renderer skips the pod preload, or when the GAM decision defers; otherwise
 *  launches the preload unless the pods mismatch. */
private fun tryStartBreak(deps: SessionStarterDeps, state: SessionState, breakInfo: Break): Boolean {
    // While an ad is playing, or when the renderer opts out of the pod preload, the break is not
    // started and no GAM check runs.
    if (deps.renderer.isAdPlaying() || deps.renderer.shouldSkipGamPodPreload(breakInfo)) return false
    // DEFER returns false. MISMATCH returns true without a preload. NONE launches the preload
    // asynchronously and returns true at once, without waiting for it.
    return when (decideGamBreakAction(state, deps, breakInfo)) {
        BreakStartDecision.DEFER -> false
        BreakStartDecision.MISMATCH -> true
        BreakStartDecision.NONE -> {
            deps.scope.launch { preloadBreak(deps, breakInfo) }
            true
        }
    }
}

private fun reportBreakWarning(deps: SessionStarterDeps, breakInfo: Break, warningSec: Int, secondsUntil: Int) {
    deps.statusTracker.onBreakWarning(breakInfo, warningSec, secondsUntil)
}

private fun abortBreak(state: SessionState, clearHeldImmediatePreRoll: () -> Unit, deps: SessionStarterDeps, breakInfo: Break) {
    // An aborted pre-roll must not stay held.
    if (state.heldImmediatePreRollId == breakInfo.id) clearHeldImmediatePreRoll()
    deps.lifecycle.onBreakAborted(breakInfo = breakInfo)
}

private fun skipBreak(state: SessionState, clearHeldImmediatePreRoll: () -> Unit, deps: SessionStarterDeps, breakInfo: Break, reason: AdBreakSkipReason) {
    // A skipped pre-roll must not stay held.
    if (state.heldImmediatePreRollId == breakInfo.id) clearHeldImmediatePreRoll()
    deps.lifecycle.onBreakSkipped(brk = breakInfo, reason = reason)
}

/**
 * Within one tick, the held pre-roll is advanced before the break scheduler, followed by the
 * pause-ad controller and the external playback refresh.
 */
private fun runSchedulerTick(tickHeldPreRoll: () -> Unit, tickBreakScheduler: () -> Unit, deps: SessionStarterDeps) {
    tickHeldPreRoll(); tickBreakScheduler()
    deps.pauseAdController.tick()
    deps.statusTracker.refreshExternalPlayback()
}
