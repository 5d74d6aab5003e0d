/*
 * Defines the contract between the SDK and a concrete ad renderer. A small core of members has no
 * body, so every renderer must supply them: lifecycle, playing state, GAM session start and end,
 * asset parameters, chain resolution, preloading and break playback. Most other hooks have default
 * bodies that do nothing or return a neutral value such as false, null or the input unchanged, so
 * a renderer overrides only the features it supports. The one exception is starting a
 * manifest-steered SSAI session, whose default throws UnsupportedOperationException. Callers must
 * therefore be ready for that call to fail on a renderer that does not override it.
 */
package com.zalsalin.optiview.ads.sdk

import com.zalsalin.optiview.ads.core.AdInsertionType
import com.zalsalin.optiview.ads.core.Asset
import com.zalsalin.optiview.ads.core.AssetParameterMacroValue
import com.zalsalin.optiview.ads.core.Break
import com.zalsalin.optiview.ads.core.DoubleBoxAudio
import com.zalsalin.optiview.ads.core.GamSessionIdentity
import com.zalsalin.optiview.ads.core.PauseAdResolution
import com.zalsalin.optiview.ads.core.PreloadMode
import com.zalsalin.optiview.ads.core.Slate
import com.zalsalin.optiview.ads.core.StitchedStreamVendor
import com.zalsalin.optiview.ads.core.Timebase
import com.zalsalin.optiview.ads.core.TimedMetadataCue
import com.zalsalin.optiview.ads.core.VariantSelectionInputs

/**
 * The AdRenderer protocol — every concrete renderer implements this.
 */
interface AdRenderer {
  /**
   * Abstract like the other body-less members, so an implementing class does not compile unless it
   * provides it.
   */
  fun initialize()

  /**
   * Capability snapshot used to pick a single manifest / sidecar variant
   * that every enabled vendor can play. Defaults to declaring nothing.
   */
  fun variantSelectionInputs(): VariantSelectionInputs = VariantSelectionInputs()

  /**
   * Also serves as the default answer of isShowingAd, so a renderer that overrides only this
   * method reports showing exactly when it reports playing.
   */
  fun isAdPlaying(): Boolean

  /**
   * Delegates to isAdPlaying unless overridden; overriding lets a renderer report showing and
   * playing independently.
   */
  fun isShowingAd(): Boolean = isAdPlaying()
  /**
   * Has no default, unlike isGamSessionUnavailable below, so each renderer must state whether GAM
   * is enabled.
   */
  fun isGamEnabled(): Boolean

  /**
   * Defaults to false, so a renderer that does not override it never reports the GAM session as
   * unavailable.
   */
  fun isGamSessionUnavailable(): Boolean = false

  /**
   * Abstract suspend function, so callers need a coroutine; the nullable map lets a session start
   * with no asset parameters at all.
   */
  suspend fun startGamSession(identity: GamSessionIdentity, assetParameters: Map<String, String>?)

  /**
   * Prepare the next GAM content session's ad pod ahead of time. Default
   * no-op returning false.
   */
  suspend fun prepareNextGamSession(
    identity: GamSessionIdentity,
    manifestAssetParameters: Map<String, String>?,
  ): Boolean = false

  /** Identity gating the GAM pod preload. Default no-op. */
  fun setGamPodPreloadIdentity(identity: GamSessionIdentity?) {}

  /** Adopt a matching prepared-next-content GAM pod. Default no-op/false. */
  suspend fun adoptPreparedGamSession(
    identity: GamSessionIdentity,
    manifestAssetParameters: Map<String, String>?,
  ): Boolean = false

  /** Discard any loaded-but-unadopted prepared-next pod. */
  fun discardPreparedGamSession() {}

  /**
   * Preload gate: true when the renderer must not preload into this pod.
   * Default false.
   */
  fun shouldSkipGamPodPreload(breakInfo: Break): Boolean = false

  /**
   * Abstract and non-suspending, so every renderer supplies it and it can be called outside a
   * coroutine, unlike startGamSession.
   */
  fun endGamSession()

  /**
   * Start a manifest-steered SSAI session and return the stream to hand the
   * content player. The default throws UnsupportedOperationException.
   */
  suspend fun startSteeredSsaiSession(
    vendor: StitchedStreamVendor,
    assetParameters: Map<String, String>?,
  ): String = throw UnsupportedOperationException(
    "This AdRenderer cannot play a manifest-steered ssai stream (no IMA DAI live-stream support).")

  /** Tear down an active manifest-steered SSAI session. */
  fun endSteeredSsaiSession() {}

  /** Forward one timed-metadata cue to the steered SSAI session. */
  fun forwardSsaiTimedMetadata(cue: TimedMetadataCue) {}

  /**
   * The empty default drops the parameters on renderers that do not override it; null is accepted
   * here, unlike updateAssetParameters, which takes a non-null map.
   */
  fun setSessionAssetParameters(params: Map<String, String>?) {}

  /**
   * Attach dynamic Asset Parameter Macro providers. Default no-op.
   */
  fun setSessionAssetParameterMacros(macros: Map<String, () -> AssetParameterMacroValue?>) {}

  /**
   * Additively extend the dynamic macro registry. Default no-op.
   */
  fun updateAssetParameterMacros(macros: Map<String, (() -> AssetParameterMacroValue)?>) {}

  /**
   * Push the parameters read from the manifest for the current break.
   * Default no-op.
   */
  fun setManifestAssetParameters(params: Map<String, String>?) {}

  /**
   * Configure the filler-slate asset. Default no-op.
   */
  fun setSlate(slate: Slate?) {}

  /**
   * Whether the renderer would serve the slate for this break. Default false.
   */
  fun slateFillsEmptyBreak(breakInfo: Break, effectiveDurationSec: Double?): Boolean = false

  /**
   * The Asset currently playing when that asset is the configured [Slate];
   * null otherwise.
   */
  fun playingSlateAsset(): Asset? = null

  /**
   * Suspend callback that prepares the ad request. Default no-op.
   */
  fun setAdRequestPreparer(preparer: (suspend () -> Unit)?) {}

  /**
   * Await the ad-request preparation. Default no-op.
   */
  suspend fun prepareAdRequest() {}

  /** Resolve an external-vendor cue entry. Default returns it unchanged. */
  fun resolveExternalVendorConfiguration(
    entry: com.zalsalin.optiview.ads.core.ExternalVendorConfiguration,
  ): com.zalsalin.optiview.ads.core.ExternalVendorConfiguration = entry

  /**
   * Abstract and typed as a non-null map, unlike the nullable session and manifest setters, so a
   * caller with nothing to add passes an empty map rather than null.
   */
  fun updateAssetParameters(params: Map<String, String>)

  /**
   * The resolver maps a String to a Break or null, and the resolver itself may be null; being
   * abstract, each renderer decides how to store or clear it.
   */
  fun setChainResolver(resolver: ((String) -> Break?)?)

  /** Chain-graph-change notification. Default no-op. */
  fun onChainSuccessorChanged() {}
  /**
   * Abstract and takes a non-null argument, unlike the nullable handler setters further down.
   */
  fun setGamEventCallbacks(callbacks: GamEventCallbacks)

  /** Break-resume policy. Default no-op. */
  fun setBreakResumePolicy(
    insertionType: AdInsertionType?,
    timebase: Timebase,
    continueContentDuringBreak: Boolean = false,
  ) {}

  /** Per-break resume-cue anchor resolver. Default no-op. */
  fun setResumeCueAnchorResolver(resolver: ((Break) -> Double?)?) {}

  /** Ad-preload policy. Default no-op. */
  fun setAdPreloadMode(mode: PreloadMode) {}

  /** DoubleBox audio routing. Default no-op. */
  fun setDoubleBoxAudio(mode: DoubleBoxAudio) {}

  /** Box-to-box transition duration. Default no-op. */
  fun setTransitionDurationMs(durationMs: Long) {}

  /** Picture-in-picture state. Default no-op. */
  fun setPictureInPicture(active: Boolean) {}

  /** Picture-in-picture transition callback. Default no-op. */
  fun setPictureInPictureChangeHandler(handler: ((Boolean) -> Unit)?) {}

  /** Audio state. Default no-op. */
  fun setAudio(muted: Boolean, volume: Double) {}

  /** Break-cut safety margin. Default no-op. */
  fun setBreakCutSafetyMargin(seconds: Double) {}

  /** Telemetry emitter. Default no-op. */
  fun setDiagnoseHandler(handler: ((String, String, Map<String, Any?>) -> Unit)?) {}

  /** Transition-phase reporter. Default no-op. */
  fun setTransitionPhaseReporter(reporter: ((String) -> Unit)?) {}

  /**
   * Abstract suspend function; the interface's own preload gate, shouldSkipGamPodPreload, defaults
   * to false, so only a renderer override can make that gate veto preloading.
   */
  suspend fun preload(breakInfo: Break)

  /**
   * Renderer-owned break playback.
   */
  suspend fun playBreak(
    breakInfo: Break,
    callbacks: BreakPlaybackCallbacks,
    effectiveDurationSec: Double? = null,
  )

  /**
   * Render a pause-ad creative. Default no-op.
   */
  fun showPauseAd(resolution: PauseAdResolution) {}

  /** Detach the pause-ad layer. Default no-op. */
  fun hidePauseAd() {}

  /**
   * Reveal the host content after a pause ad. Default no-op.
   */
  fun revealPauseAdResume() {}

  /** Notify the driver that the playing pause-ad creative ended. */
  fun setPauseAdCreativeEndedCallback(callback: ((String) -> Unit)?) {}

  /** Notify the driver of the resolved paused creative. */
  fun setPauseAdCreativeResolvedCallback(callback: ((id: String, creative: String) -> Unit)?) {}

  /**
   * The empty default makes skip requests a no-op on renderers that do not override it; unlike
   * abortBreak, it carries no resume offset.
   */
  fun skipBreak() {}

  /** Abort any in-flight break play, resuming content at
   *  [resumeOffsetSec]. Default no-op. */
  fun abortBreak(resumeOffsetSec: Double) {}

  /** Mark the current break's in-flight content hand-back abandoned.
   *  Default no-op. */
  fun abandonContentHandBack() {}

  /**
   * Register a handler that fires when an ad is clicked. Pass `null` to
   * clear. Default no-op.
   */
  fun setAdClickHandler(handler: (() -> Unit)?) {}

  /**
   * Abstract and non-suspending, so every renderer must provide its own release logic, callable
   * outside a coroutine.
   */
  fun destroy()
}
