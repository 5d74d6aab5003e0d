package com.zalsalin.optiview.ads.sdk.session

import com.zalsalin.optiview.ads.core.Break
import com.zalsalin.optiview.ads.core.BreakChainRecorder
import com.zalsalin.optiview.ads.core.BreakFormat
import com.zalsalin.optiview.ads.core.BreakScheduler
import com.zalsalin.optiview.ads.core.BreakTransitionTimer
import com.zalsalin.optiview.ads.core.Clock
import com.zalsalin.optiview.ads.sdk.AdRenderer
import com.zalsalin.optiview.ads.sdk.CmcdAdReporter
import com.zalsalin.optiview.ads.sdk.ManifestSource
import com.zalsalin.optiview.ads.sdk.OptiViewAdsEvent

/**
 * Break-lifecycle collaborators: renderer, break scheduler, manifest source,
 * transition timer, CMCD reporter, status tracker, clock, and
 * emit/diagnose/log callbacks, plus session-level hooks ([effectiveFormatOf],
 * picture-in-picture diagnostics, completion callbacks).
 *
 * [breakChainRecorder] defaults to `null`; [releaseContentHold] and
 * [clearHeldImmediatePreRoll] default to no-ops.
 */
internal class BreakLifecycleDeps(
    val renderer: AdRenderer,
    val breakScheduler: BreakScheduler,
    val manifestSource: ManifestSource,
    val breakTransitionTimer: BreakTransitionTimer,
    val cmcdAdReporter: CmcdAdReporter,
    val statusTracker: AdBreakStatusTracker,
    val clock: Clock,
    val emit: (OptiViewAdsEvent) -> Unit,
    val diagnose: (code: String, message: String, details: Map<String, Any>?) -> Unit,
    val log: (String) -> Unit,
    val effectiveFormatOf: (Break) -> BreakFormat?,
    val diagnosePictureInPictureOverride: (Break) -> Unit,
    val onBreakSettled: () -> Unit,
    val onBreakEnded: () -> Unit,
    val breakChainRecorder: BreakChainRecorder? = null,
    /** Platform-supplied release of the break's content hold. Defaults to a no-op. */
    val releaseContentHold: () -> Unit = {},
    /** Platform-supplied clear of a held immediate pre-roll. Defaults to a no-op. */
    val clearHeldImmediatePreRoll: () -> Unit = {},
)
