/*
 * Drives one ad break from start to end and keeps the session status tracker, the break scheduler,
 * the transition timer and the emitted SDK events in step. onBreakStart either skips the break
 * (overlap or no playable variant) or marks it active, emits the begin event and hands it to the
 * renderer with a callbacks object. That object routes ad start, end, error, time and buffering
 * reports back into the tracker and events, and sends break end and chained begins back to this
 * class. Session-wide values (generation, held pre-roll id, snapback flag) live in the shared
 * SessionState. Every settle path calls completeBreak before onBreakSettled.
 */
package com.zalsalin.optiview.ads.sdk.session

import com.zalsalin.optiview.ads.core.AdBreakSkipReason
import com.zalsalin.optiview.ads.core.AdException
import com.zalsalin.optiview.ads.core.Asset
import com.zalsalin.optiview.ads.core.Break
import com.zalsalin.optiview.ads.core.BreakStartContext
import com.zalsalin.optiview.ads.core.BreakTransitionKind
import com.zalsalin.optiview.ads.core.EffectiveInsertionMode
import com.zalsalin.optiview.ads.core.VendorAdException
import com.zalsalin.optiview.ads.core.adErrorCode
import com.zalsalin.optiview.ads.core.buildSeqBreak
import com.zalsalin.optiview.ads.core.resolveBreakAsset
import com.zalsalin.optiview.ads.core.selectVariantDetailed
import com.zalsalin.optiview.ads.sdk.AdBeginEvent
import com.zalsalin.optiview.ads.sdk.AdBreakBeginEvent
import com.zalsalin.optiview.ads.sdk.AdBreakEndEvent
import com.zalsalin.optiview.ads.sdk.AdBreakSkippedEvent
import com.zalsalin.optiview.ads.sdk.AdCreativeIdentity
import com.zalsalin.optiview.ads.sdk.AdEndEvent
import com.zalsalin.optiview.ads.sdk.AdErrorEvent
import com.zalsalin.optiview.ads.sdk.AdTimeupdateEvent
import com.zalsalin.optiview.ads.sdk.PlaybackSource
import com.zalsalin.optiview.ads.sdk.PlayingEvent
import com.zalsalin.optiview.ads.sdk.PositionedBreakPlaybackCallbacks
import com.zalsalin.optiview.ads.sdk.SnapbackResumeRenderer
import com.zalsalin.optiview.ads.sdk.TuneInInfo
import com.zalsalin.optiview.ads.sdk.WaitingEvent
import com.zalsalin.optiview.ads.core.resolveLshapeAnchor

/**
 * Has no fields beyond its constructor arguments: session-wide values are read and written through
 * state, and everything else is reached through deps.
 */
internal class BreakLifecycle(
    private val state: SessionState,
    private val deps: BreakLifecycleDeps,
) {
    /**
     * Runs at construction, so successor changes are forwarded from then on, even before any break
     * starts. The recorder is optional and is skipped when null, while the renderer is always
     * notified. A cleared successor reaches the recorder as a null id.
     */
    init {
        // Forward the scheduler's chain-successor changes to the chain
        // recorder and the renderer.
        deps.breakScheduler.setOnChainSuccessorChanged { _, successor ->
            deps.breakChainRecorder?.successorChanged(successor?.id)
            deps.renderer.onChainSuccessorChanged()
        }
    }

    // ── Break events ──

    fun onBreakSkipped(brk: Break, reason: AdBreakSkipReason) {
        // The immediate pre-roll hold is dropped only when it belongs to this break, so skipping
        // an unrelated break leaves another break's hold in place.
        if (state.heldImmediatePreRollId == brk.id) deps.clearHeldImmediatePreRoll()
        deps.emit(
            AdBreakSkippedEvent(
                breakInfo = brk, reason = reason, timestamp = deps.clock.now(),
                format = deps.effectiveFormatOf(brk),
            ),
        )
    }

    /**
     * Reports a break that began but never ended when the session is torn
     * down, so the begin/end imbalance is **reported, not silent**. No-op when
     * no break is in flight. `cause` names why the break was cut short; it
     * does not change the diagnostic code, which is uniformly
     * `DA-BREAK-ABANDONED`.
     */
    fun reportAbandonedBreak(cause: String) {
        // The tracker's active break is the only signal used: with none, nothing is diagnosed.
        val abandoned = deps.statusTracker.activeBreak ?: return
        // A non-null asset id means an ad began without a matching end. It sets both the message
        // suffix and unbalancedAdBegin; for example, asset a1 gives "...still in flight; ad a1
        // began and will never end."
        val inFlightAd = deps.statusTracker.currentAdAssetId
        deps.diagnose(
            "DA-BREAK-ABANDONED",
            "Session torn down ($cause) while break ${abandoned.id} was still in flight" +
                (inFlightAd?.let { "; ad $it began and will never end." } ?: "."),
            buildMap {
                put("breakId", abandoned.id)
                put("cause", cause)
                put("phase", deps.statusTracker.adBreakStatus.phase.value)
                put("unbalancedAdBegin", inFlightAd != null)
                inFlightAd?.let { put("assetId", it) }
                // Index and total are put only when the tracker knows them, so the map omits those
                // keys rather than carrying nulls.
                deps.statusTracker.currentAdIndex?.let { put("adIndex", it) }
                deps.statusTracker.currentAdTotal?.let { put("totalAds", it) }
            },
        )
    }

    /**
     * Settles a rejected break immediately; for an accepted break, later progress arrives only
     * through the callbacks given to playBreak, together with the remaining seconds from the
     * context.
     */
    suspend fun onBreakStart(breakInfo: Break, context: BreakStartContext) {
        // Pin the session generation so a skip is committed only while the
        // same session is still live.
        val generation = state.sessionGeneration
        // A fresh break clears any in-flight snapback seek flag.
        state.snapbackSeekInFlight = false

        // An ad is already playing: skip this break as an overlap.
        if (deps.renderer.isAdPlaying()) {
            // The diagnostic is sent before the generation check, so it goes out even when the
            // skip itself is not committed.
            deps.diagnose(
                "DA-BREAK-SUPPRESSED-OVERLAP",
                "Break suppressed (ad already playing): ${breakInfo.id}",
                mapOf("breakId" to breakInfo.id),
            )
            val reason = AdBreakSkipReason.OVERLAP
            // Compares against the generation read on entry. When the two differ, no completion,
            // skip event or settle happens.
            if (generation != state.sessionGeneration) return // torn-down session — commit nothing
            // The order is scheduler completion, then the skip event, then the settle hook. The
            // no-playable-variant path below repeats the same order.
            deps.breakScheduler.completeBreak(breakInfo.id)
            onBreakSkipped(breakInfo, reason)
            deps.onBreakSettled()
            return
        }

        // Breaks are built in overlay insertion mode.
        val mode = EffectiveInsertionMode.OVERLAY

        // Build seq-based break (renderer-aware variant selection)
        val seqBreak = buildSeqBreak(
            breakInfo,
            mode,
            deps.renderer.variantSelectionInputs(),
        )

        // Surface any variant the renderer advertised in a format the SDK does
        // not recognise: selection skipped it, so a break whose only variant is
        // the unknown format has no playable asset.
        reportUnknownVariantFormats(breakInfo)

        // A non-null reason means the break has no playable variant: report it
        // and skip the break without handing it to the renderer.
        val emptyReason = breakPlanEmptyReasonForRenderer(breakInfo, seqBreak, deps.renderer, context.remainingSec)
        // A null reason means the built break can be played with the remaining time the context
        // reports.
        if (emptyReason != null) {
            deps.log("Break not begun (no playable variant): ${breakInfo.id} (${emptyReason.value})")
            deps.diagnose(
                "DA-BREAK-NO-PLAYABLE-ASSET",
                "break ${breakInfo.id} has no playable variant (${emptyReason.value}); it will not begin.",
                mapOf("breakId" to breakInfo.id, "reason" to emptyReason.value),
            )
            // No asset was chosen, so the error carries a null asset id and uses the same
            // diagnostic code as its message.
            val errEvent = AdErrorEvent(
                source = PlaybackSource.AD, break_ = breakInfo, assetId = null, error = AdException(
                    "Break ${breakInfo.id} has no playable variant (${emptyReason.value})",
                    code = "DA-BREAK-NO-PLAYABLE-ASSET",
                ), timestamp = deps.clock.now(),
                format = deps.effectiveFormatOf(breakInfo),
            )
            // The error event is emitted before the generation check and before the skip event, so
            // listeners see the error first, then the skip.
            deps.emit(errEvent)
            val reason = AdBreakSkipReason.UNSUPPORTED
            // Torn-down session: don't commit the skip/settled into the new epoch.
            if (generation != state.sessionGeneration) return
            deps.breakScheduler.completeBreak(breakInfo.id)
            onBreakSkipped(breakInfo, reason)
            deps.onBreakSettled()
            return
        }

        deps.log("Break starting: ${breakInfo.id}${if (context.tuneIn) " (tune-in)" else ""}")
        // Starts timing the transition into the break. The first onAdStart settles it.
        deps.breakTransitionTimer.mark(BreakTransitionKind.INTO_BREAK, breakInfo.id)
        deps.diagnosePictureInPictureOverride(breakInfo)

        // Mark the break active with the remaining time known at start.
        deps.statusTracker.setAdBreakStatusActive(breakInfo, context.remainingSec)

        // Tune-in details are attached only for a tune-in start, while elapsed and remaining
        // seconds are always passed.
        deps.emit(
            AdBreakBeginEvent(
                break_ = breakInfo, timestamp = deps.clock.now(),
                tuneIn = if (context.tuneIn) TuneInInfo(context.elapsedSec, context.remainingSec) else null,
                format = deps.effectiveFormatOf(breakInfo), elapsedSec = context.elapsedSec,
                remainingSec = context.remainingSec,
            ),
        )

        // Paired with setActive(false) in onBreakEnd. A chained begin sets it true again without
        // an end in between.
        deps.manifestSource.setActive(true)

        // A non-snapback break may still chain — claim its successor.
        if (context.snapback?.resumePosition == null) {
            // The chain is claimed when there is no snapback or the snapback has no resume
            // position.
            deps.breakScheduler.claimChain(breakInfo.id)
        }
        // Look-ahead snapback: register the resume position (or null) before
        // the play loop begins, on renderers that support it.
        (deps.renderer as? SnapbackResumeRenderer)?.snapbackResumePosition = context.snapback?.resumePosition

        // Records a break that was not reached through a chain. Chained begins pass chained = true
        // instead.
        deps.recordBreakBegan(breakInfo, chained = false)

        // The callbacks object closes over deps and state, so every report the renderer makes
        // after this point updates the same tracker and emits through the same sink.
        deps.renderer.playBreak(breakInfo, object : PositionedBreakPlaybackCallbacks {
            // The plain forms carry no identity or asset; they take the same path as the full ones.
            override fun onAdStart(brk: Break, assetId: String, index: Int, total: Int) =
                onAdStart(brk, assetId, index, total, null, null)

            override fun onAdEnd(brk: Break, assetId: String, index: Int, total: Int) =
                onAdEnd(brk, assetId, index, total, null, null)

            override fun onAdStart(
                brk: Break, assetId: String, index: Int, total: Int, identity: AdCreativeIdentity?,
                asset: Asset?,
            ) {
                // An ad of the break is now playing — the main content
                // player can resume.
                deps.releaseContentHold()
                // Any immediate pre-roll hold this break owned is now satisfied.
                if (state.heldImmediatePreRollId == brk.id) state.heldImmediatePreRollId = null
                // This is the asset id that reportAbandonedBreak later reads to detect an ad that
                // began but never ended.
                deps.statusTracker.currentAdAssetId = assetId
                // Whichever seam was marked is settled when an ad starts: INTO_BREAK from
                // onBreakStart, AD_TO_AD from the previous onAdEnd, or BREAK_TO_BREAK from
                // onChainedBreakBegin.
                deps.breakTransitionTimer.settle(
                    BreakTransitionKind.INTO_BREAK,
                    BreakTransitionKind.AD_TO_AD,
                    BreakTransitionKind.BREAK_TO_BREAK,
                )
                deps.statusTracker.onAdStarted(brk, index, total, assetId)
                // The asset is looked up in the break first, and the renderer-supplied asset is
                // used only when that lookup yields null.
                deps.emit(
                    AdBeginEvent(
                        break_ = brk, assetId = assetId, adIndex = index, totalAds = total,
                        timestamp = deps.clock.now(),
                        format = deps.effectiveFormatOf(brk),
                        asset = resolveBreakAsset(brk, assetId) ?: asset,
                        adId = identity?.adId, creativeId = identity?.creativeId,
                        podPosition = identity?.podPosition,
                    ),
                )
            }

            override fun onAdEnd(
                brk: Break, assetId: String, index: Int, total: Int, identity: AdCreativeIdentity?,
                asset: Asset?,
            ) {
                deps.statusTracker.onAdEnded(brk, index, total, assetId)
                // A mid-break ad ends into the next ad (AD_TO_AD seam); the
                // last ad only notes the outgoing end of the break.
                if (index + 1 < total) {
                    // Example: with total 3, index 0 or 1 marks an AD_TO_AD seam, while index 2 (2
                    // + 1 is not below 3) takes the outgoing-end branch.
                    deps.breakTransitionTimer.mark(BreakTransitionKind.AD_TO_AD, brk.id)
                } else {
                    deps.breakTransitionTimer.noteOutgoingEnd()
                }
                // Unlike AdBeginEvent, the end event carries no pod position.
                deps.emit(
                    AdEndEvent(
                        break_ = brk, assetId = assetId, adIndex = index, totalAds = total,
                        timestamp = deps.clock.now(),
                        format = deps.effectiveFormatOf(brk),
                        asset = resolveBreakAsset(brk, assetId) ?: asset,
                        adId = identity?.adId, creativeId = identity?.creativeId,
                    ),
                )
            }

            // Used when the renderer reports no position. Selection is rerun with the renderer's
            // current inputs, and an absent selection gives an empty asset list.
            override fun onAdError(brk: Break, assetId: String?, error: Throwable) {
                // Resolve the failed ad's 0-based position from the selected
                // variant's in-order asset list. Null when not in the variant.
                val variantAssets = selectVariantDetailed(brk, deps.renderer.variantSelectionInputs()).selected?.assets.orEmpty()
                // Example: with assets [a, b, c], asset id "b" gives index 1. An unknown or null
                // id gives -1, which becomes null. The total passed on is still the list size, so
                // it is 0 when there is no selected variant.
                val failedIndex = variantAssets.indexOfFirst { it.id == assetId }
                    .takeIf { it >= 0 }
                onAdErrorAtPosition(brk, assetId, error, failedIndex, variantAssets.size)
            }

            // Both index and total are null here, and the slate itself becomes the event's asset.
            override fun onSlateError(brk: Break, slate: Asset, error: Throwable) {
                // A slate failure carries no pod position.
                handleAdError(
                    brk = brk, assetId = slate.id, error = error, failedIndex = null, adTotal = null, slateAsset = slate,
                )
            }

            // Renderers that know the position call this directly and bypass the variant lookup in
            // onAdError.
            override fun onAdErrorAtPosition(
                brk: Break, assetId: String?, error: Throwable,
                index: Int?, total: Int?,
            ) {
                handleAdError(
                    brk = brk, assetId = assetId, error = error,
                    failedIndex = index, adTotal = total, slateAsset = null,
                )
            }

            // Release the content-session hold, mark the failed position
            // settled, and emit AdErrorEvent — shared by the ad-creative error
            // path (position threaded from the selection) and the slate-error
            // path (no position, carries the slate asset).
            private fun handleAdError(
                brk: Break,
                assetId: String?,
                error: Throwable,
                failedIndex: Int?,
                adTotal: Int?,
                slateAsset: Asset?,
            ) {
                // An error terminally closes this position.
                deps.statusTracker.onAdError(brk, failedIndex, adTotal, assetId)
                // Release the content-session hold so the session can resume.
                deps.releaseContentHold()
                // The message falls back to the throwable's toString when it has no message.
                deps.diagnose(
                    "DA-AD-PLAYBACK-ERROR",
                    error.message ?: error.toString(),
                    buildMap {
                        put("breakId", brk.id)
                        if (assetId != null) put("assetId", assetId)
                        put("adErrorCode", adErrorCode(error))
                        // vendorCode is added only for VendorAdException, and assetId only when it
                        // is known.
                        if (error is VendorAdException) put("vendorCode", error.vendorCode)
                    },
                )
                // The slate asset takes precedence; otherwise the asset is resolved from the
                // break, which may yield null.
                deps.emit(
                    AdErrorEvent(
                        source = PlaybackSource.AD, break_ = brk, assetId = assetId, error = error,
                        timestamp = deps.clock.now(), format = deps.effectiveFormatOf(brk),
                        asset = slateAsset ?: resolveBreakAsset(brk, assetId),
                    ),
                )
            }

            override fun onAdTimeUpdate(brk: Break, assetId: String, currentTime: Double, duration: Double) {
                // The tracker is updated before the event is emitted, so a listener that reads
                // status sees the new time.
                deps.statusTracker.onAdTimeUpdated(brk, assetId, currentTime, duration)
                deps.emit(
                    AdTimeupdateEvent(
                        break_ = brk, assetId = assetId, currentTime = currentTime, duration = duration,
                        timestamp = deps.clock.now(),
                        format = deps.effectiveFormatOf(brk),
                        asset = resolveBreakAsset(brk, assetId),
                    ),
                )
            }

            override fun onSlateProgress(brk: Break, remainingSec: Double, presenting: Boolean) {
                // Slate progress only updates the tracker and emits no event.
                deps.statusTracker.onSlateProgress(brk, remainingSec, presenting)
            }

            override fun onAdWaiting(brk: Break, assetId: String?) {
                // The tracker enters the waiting state before the WaitingEvent is emitted;
                // onAdPlaying mirrors this with the playing state.
                deps.statusTracker.onAdPlaybackWaiting()
                deps.emit(
                    WaitingEvent(
                        source = PlaybackSource.AD, break_ = brk, assetId = assetId, timestamp = deps.clock.now(),
                        asset = resolveBreakAsset(brk, assetId),
                    ),
                )
            }

            override fun onAdPlaying(brk: Break, assetId: String?) {
                deps.statusTracker.onAdPlaybackPlaying()
                deps.emit(
                    PlayingEvent(
                        source = PlaybackSource.AD, break_ = brk, assetId = assetId, timestamp = deps.clock.now(),
                        asset = resolveBreakAsset(brk, assetId),
                    ),
                )
            }

            override fun onBreakEnd(brk: Break) {
                // Routes the renderer's end report through the same path as any other break end.
                this@BreakLifecycle.onBreakEnd(brk)
            }

            override fun onBreakCut(brk: Break) {
                // Report the cut break to the CMCD ad reporter.
                deps.cmcdAdReporter.onBreakCut(brk.id)
            }

            override fun onBreakEndedWithoutContentPause(brk: Break) {
                // Settles the out-of-break seam and reports content playing, without the
                // scheduler, status or settle work of onBreakEnd.
                this@BreakLifecycle.onBreakEndedWithoutContentPause()
            }

            override fun onChainedBreakBegin(next: Break) {
                // The renderer has already moved on to the successor, so this only updates
                // bookkeeping.
                this@BreakLifecycle.onChainedBreakBegin(next)
            }

            // Forward the successor-state callbacks to the transition timer.
            override fun onSuccessorBuffered(breakId: String, late: Boolean) {
                deps.breakTransitionTimer.noteSuccessorBuffered(breakId, late)
            }

            override fun onSuccessorDropped(breakId: String) {
                deps.breakTransitionTimer.noteSuccessorDropped(breakId)
            }

            override fun onContentResumeSeek(targetSeconds: Double, breakEndSeconds: Double) {
                // Resume-seek and reload notices go straight to the scheduler without touching the
                // tracker.
                deps.breakScheduler.notifyResumeSeek(targetSeconds, breakEndSeconds)
            }

            override fun onContentReloading(active: Boolean) {
                deps.breakScheduler.setContentReloading(active)
            }
        }, context.remainingSec)
    }

    /**
     * Begins a successor break without the overlap and variant checks of onBreakStart. The break's
     * full duration is used as the remaining time, no tune-in details are sent, and
     * activateChainedBreak is called instead of claimChain.
     */
    fun onChainedBreakBegin(next: Break) {
        deps.log("Chained break starting: ${next.id}")
        deps.breakTransitionTimer.mark(BreakTransitionKind.BREAK_TO_BREAK, next.id)
        deps.diagnosePictureInPictureOverride(next)
        // The break being left ends here without ADBREAKEND; its successor becomes the active one.
        deps.breakScheduler.getActiveBreak()?.let { deps.breakScheduler.completeBreak(it.id) }
        deps.breakScheduler.activateChainedBreak(next.id)
        // Marks this begin as chained for the recorder, as opposed to the chained = false call in
        // onBreakStart.
        deps.recordBreakBegan(next, chained = true)

        deps.manifestSource.setActive(true)
        deps.statusTracker.setAdBreakStatusActive(next, next.duration)
        deps.emit(
            AdBreakBeginEvent(
                break_ = next, timestamp = deps.clock.now(),
                format = deps.effectiveFormatOf(next),
            ),
        )
    }

    /**
     * With an ad playing, the renderer is told to stop at the elapsed seconds and the scheduler is
     * not completed here. With no ad playing, the break is completed and settled with no end or
     * skip event.
     */
    fun onBreakAborted(breakInfo: Break) {
        if (deps.renderer.isAdPlaying()) {
            val elapsed = deps.statusTracker.currentBreakElapsedSec()
            deps.log("Early return — ending break '${breakInfo.id}' at ${elapsed}s")
            // Report the abort to the CMCD ad reporter before aborting the
            // renderer's break.
            deps.cmcdAdReporter.onBreakAborted(breakInfo.id)
            deps.renderer.abortBreak(elapsed)
        } else {
            deps.breakScheduler.completeBreak(breakInfo.id)
            deps.onBreakSettled()
        }
    }

    fun onBreakEnd(breakInfo: Break) {
        // Ensure the content-session hold is released on normal break end
        // too (also released on ad start).
        deps.releaseContentHold()
        // Clear a hold whose break ended without any ad starting.
        if (state.heldImmediatePreRollId == breakInfo.id) state.heldImmediatePreRollId = null
        deps.log("Break ended: ${breakInfo.id}")
        deps.breakTransitionTimer.mark(BreakTransitionKind.OUT_OF_BREAK, breakInfo.id)
        deps.breakChainRecorder?.breakEnded(breakInfo.id)

        // Scheduler completion, manifest deactivation and tracker completion all come before the
        // end event, so listeners observe a settled state.
        deps.breakScheduler.completeBreak(breakInfo.id)
        deps.manifestSource.setActive(false)
        deps.statusTracker.completeAdBreakStatus(breakInfo)
        // The status is completed first and then reset, so the tracker sees the completed state
        // before it is cleared.
        deps.statusTracker.resetAdBreakStatus()

        deps.emit(AdBreakEndEvent(break_ = breakInfo, timestamp = deps.clock.now(), format = deps.effectiveFormatOf(breakInfo)))
        // The end hook runs after the end event and before the settle hook, which always comes
        // last.
        deps.onBreakEnded()
        deps.onBreakSettled()
    }

    fun onBreakEndedWithoutContentPause() {
        // The break ended without pausing content: settle the out-of-break
        // transition and report content as playing.
        deps.breakTransitionTimer.settle(BreakTransitionKind.OUT_OF_BREAK)
        deps.emit(
            PlayingEvent(
                source = PlaybackSource.CONTENT,
                break_ = null, assetId = null, timestamp = deps.clock.now(),
            ),
        )
    }

    /** Surfaces variants the selector skipped because their format is unknown. */
    private fun reportUnknownVariantFormats(breakInfo: Break) {
        // The L-shape anchor diagnosis runs for every break that reaches this point, regardless of
        // formats.
        diagnoseLshapeAnchor(deps, breakInfo)
        // Selection runs separately from the one inside buildSeqBreak, using the renderer's inputs
        // as read now.
        val result = selectVariantDetailed(breakInfo, deps.renderer.variantSelectionInputs())
        for (unknown in result.skippedUnknownFormats) {
            // An empty format is rendered as (absent); any other value is quoted, so abc appears
            // as "abc".
            val rendered = if (unknown.isEmpty()) "(absent)" else "\"$unknown\""
            deps.diagnose(
                "DA-BREAK-VARIANT-FORMAT-UNKNOWN",
                "break ${breakInfo.id}: variant format $rendered is not recognised; the variant was skipped.",
                mapOf("breakId" to breakInfo.id, "format" to unknown),
            )
        }
    }

}

/*
 * Helpers used when a break starts. One reports an unrecognised L-shape anchor on the variant
 * chosen with the renderer's inputs; the other tells the chain recorder the break began. Each
 * early return makes a missing selection, anchor or unknown value a silent no-op.
 */
/** Diagnostic code for an unrecognised L-shape anchor. */
private const val LSHAPE_ANCHOR_UNKNOWN_CODE = "DA-BREAK-LSHAPE-ANCHOR-UNKNOWN"

/**
 * Fires [LSHAPE_ANCHOR_UNKNOWN_CODE] when the selected variant of [breakInfo] declares an
 * L-shape anchor that is not recognised; rendering falls back to `top_left`.
 * No-op when no variant is selected or the anchor is absent or recognised.
 * Routed through the diagnose callback in [deps].
 */
internal fun diagnoseLshapeAnchor(
    deps: BreakLifecycleDeps,
    breakInfo: Break,
) {
    // Selection uses the same inputs the renderer supplies, so the check applies to that
    // renderer's choice.
    val selection = selectVariantDetailed(breakInfo, deps.renderer.variantSelectionInputs())
    val chosen = selection.selected ?: return
    val resolution = resolveLshapeAnchor(chosen) ?: return
    val unknownValue = resolution.unknownValue ?: return
    deps.diagnose(
        LSHAPE_ANCHOR_UNKNOWN_CODE,
        "break ${breakInfo.id}: L-shape anchor \"$unknownValue\" is not recognised; rendering top_left.",
        mapOf("breakId" to breakInfo.id, "format" to chosen.format.value, "anchor" to unknownValue),
    )
}

/** Reports the start of [breakInfo] and its chained successor, if any, to the chain recorder. */
internal fun BreakLifecycleDeps.recordBreakBegan(
    breakInfo: Break,
    chained: Boolean,
) {
    // A break with no chained successor passes a null successor id to the recorder.
    val chainedSuccessor = breakScheduler.getChainedSuccessor(breakInfo.id)
    // When no recorder is configured, nothing is reported.
    breakChainRecorder?.breakBegan(breakInfo, chained, chainedSuccessor?.id)
}
