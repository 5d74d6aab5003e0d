/*
 * Runs an ad-insertion session on top of a player adapter, an ad renderer, a manifest source and a
 * scheduler ticker, and exposes playback, skip, click, audio and diagnostics calls to the host
 * app. The init block builds its collaborators in dependency order: scheduler, external-playback
 * gate, status tracker, break lifecycle, session starter, then the switch controller. All of them
 * share one SessionState, and the block then subscribes to player events whose handlers route into
 * them. Public calls check state.sessionActive before acting. dispatchEvent and emitDiagnostic are
 * the two outbound channels: each records into buffers and reporters before calling listeners.
 * teardownSession bumps the session generation so callbacks of an ended session drop their
 * follow-up work.
 */
package com.zalsalin.optiview.ads.sdk

import com.zalsalin.optiview.ads.core.AdBreakSkipReason
import com.zalsalin.optiview.ads.core.AdsManifestUrlDiscovery
import com.zalsalin.optiview.ads.core.AssetParameterMacroValue
import com.zalsalin.optiview.ads.core.Break
import com.zalsalin.optiview.ads.core.BreakChainRecorder
import com.zalsalin.optiview.ads.core.BreakFormat
import com.zalsalin.optiview.ads.core.BreakScheduler
import com.zalsalin.optiview.ads.core.BreakTransitionKind
import com.zalsalin.optiview.ads.core.BreakTransitionTimer
import com.zalsalin.optiview.ads.core.Clock
import com.zalsalin.optiview.ads.core.systemClock
import com.zalsalin.optiview.ads.core.DeliveryMode
import com.zalsalin.optiview.ads.core.DiagnosticCategory
import com.zalsalin.optiview.ads.core.DiagnosticLevel
import com.zalsalin.optiview.ads.core.InsertionMode
import com.zalsalin.optiview.ads.core.MediaSourceCapabilities
import com.zalsalin.optiview.ads.core.MetadataCueTracker
import com.zalsalin.optiview.ads.core.PauseAdController
import com.zalsalin.optiview.ads.core.PlayerAdapterEvent
import com.zalsalin.optiview.ads.core.ScheduledBreaksTracker
import com.zalsalin.optiview.ads.core.TimedMetadataCue
import com.zalsalin.optiview.ads.core.anvatoBreakCuePts
import com.zalsalin.optiview.ads.core.effectiveBreakFormat
import com.zalsalin.optiview.ads.core.isAnvatoCue
import com.zalsalin.optiview.ads.core.parseAnvatoPayload
import com.zalsalin.optiview.ads.core.pipOverridesFormat
import com.zalsalin.optiview.ads.core.resolveBreakAsset
import com.zalsalin.optiview.ads.core.resolveInsertionMode
import com.zalsalin.optiview.ads.core.resolvePreloadMode
import com.zalsalin.optiview.ads.core.selectDeclaredFormat
import com.zalsalin.optiview.ads.core.generated.DIAGNOSTIC_CODES
import com.zalsalin.optiview.ads.core.generated.SDK_VERSION
import com.zalsalin.optiview.ads.sdk.session.AdBreakStatusTracker
import com.zalsalin.optiview.ads.sdk.session.BreakLifecycle
import com.zalsalin.optiview.ads.sdk.session.BreakLifecycleDeps
import com.zalsalin.optiview.ads.sdk.session.configureVodSnapback
import com.zalsalin.optiview.ads.sdk.session.contentSnapbackHandler
import com.zalsalin.optiview.ads.sdk.session.resolveDiscoveredManifestUrl
import com.zalsalin.optiview.ads.sdk.session.onDiscoveredAdsManifestUrlChanged
import com.zalsalin.optiview.ads.sdk.session.DISCOVERY_WAIT_TIMEOUT_MS
import com.zalsalin.optiview.ads.sdk.session.DiscoveryDeps
import com.zalsalin.optiview.ads.sdk.session.ExternalPlaybackGate
import com.zalsalin.optiview.ads.sdk.session.resolveBlockBeforeBreakSec
import com.zalsalin.optiview.ads.sdk.session.ExternalVendorConfigurationTracker
import com.zalsalin.optiview.ads.sdk.session.GuardTimeline
import com.zalsalin.optiview.ads.sdk.session.releaseContentHold
import com.zalsalin.optiview.ads.sdk.session.createScheduledBreaksTracker
import com.zalsalin.optiview.ads.sdk.session.publicBreaks
import com.zalsalin.optiview.ads.sdk.session.SessionStarter
import com.zalsalin.optiview.ads.sdk.session.SessionStarterDeps
import com.zalsalin.optiview.ads.sdk.session.SessionState
import com.zalsalin.optiview.ads.sdk.session.SsbSwitchController

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * OptiView Ads SDK entry point.
 * @see OptiViewAdsConfig
 */
public class OptiViewAds internal constructor(
    config: OptiViewAdsConfig,
    private val renderer: AdRenderer,
    private val manifestSource: ManifestSource,
    private val ticker: SchedulerTicker,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
    private val clock: Clock = systemClock,
) {
    /**
     * Reported as sdkVersion by exportDiagnostics.
     */
    public companion object {
        /** SDK version. */
        public val version: String get() = SDK_VERSION

        /**
         * Creates the SDK over the config's player and [renderer], fetching manifests over HTTP
         * and ticking the scheduler every 250 ms, both on [scope].
         */
        public fun create(
            config: OptiViewAdsConfig,
            renderer: AdRenderer,
            scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
        ): OptiViewAds = OptiViewAds(config, renderer, HttpManifestSource(scope), CoroutineSchedulerTicker(scope), scope)
    }

    /**
     * Single mutable session state shared with the lifecycle, session starter, switch controller
     * and discovery helpers; teardownSession resets most of its fields.
     */
    private val state = SessionState()

    /**
     * Captured as a field because the lazy controller below reads it only on first use, after
     * construction has finished.
     */
    private val liveStartPushbackConfig = config.liveStartPushback

    /**
     * Lazy because properties initialize in declaration order, and this one needs player, declared
     * further down, and scheduler, assigned only in init. The first start() from the session
     * starter or stop() from teardownSession happens after both exist.
     */
    private val liveStartPushback: LiveStartPushbackController by lazy {
        LiveStartPushbackController(
            player,
            liveStartPushbackConfig,
            scope,
            // true unless a plain content session is running
            {
                // The negation makes this false only for a plain content session. For example, an
                // active session with an ad playing yields true, and so does one with a held
                // immediate pre-roll id.
                !(state.sessionActive && !state.channelSwitchInFlight && !renderer.isAdPlaying() &&
                    state.heldImmediatePreRollId == null)
            },
            { active -> scheduler.setStartupSeeking(active) },
            { code, message, details -> emitDiagnostic(code, message, details) },
        )
    }

    private val player = config.player

    /**
     * Volume and mute changes reported by the controller become VolumeChangeEvent dispatches
     * stamped with the injected clock.
     */
    private val audioController = SessionAudioController(player, renderer) { muted, volume ->
        dispatchEvent(VolumeChangeEvent(muted, volume, clock.now()))
    }

    // Constructor-resolved config
    private val debug = config.debug
    /**
     * Gates both the discovery subscription in init and the flag passed to every DiscoveryDeps.
     */
    private val manifestUrlDiscovery = config.manifestUrlDiscovery

    /** Realtime Metrics (Lens) reporter; replaceable within the module. */
    internal var lensReporter: LensSessionReporter = LensReporter({ log(it) }, player.wrappedPlayer)

    /** Per-request header-polling budget (ms). */
    internal var discoveryWaitTimeoutMs: Long = DISCOVERY_WAIT_TIMEOUT_MS

    /**
     * Holds the function returned by the discovery subscription; destroy invokes it once and
     * clears it.
     */
    private var discoverabilityUnsubscribe: (() -> Unit)? = null

    /** CMCD ad reporter. */
    private val cmcdAdReporter = CmcdAdReporter({ lensReporter.handle }, { log(it) })

    /** The merged scheduled-break list, created on first use. */
    private val scheduledBreaksTracker: ScheduledBreaksTracker by lazy {
        // The cue tracker is passed as a lambda so it is read when needed rather than captured
        // here. Its first real use is the scheduleObserver assignment in init, and dispatchEvent reads its
        // generation on every event.
        createScheduledBreaksTracker(renderer, { metadataCueTracker }) { breaks ->
            dispatchEvent(ScheduledBreaksChangeEvent(breaks, clock.now()))
        }
    }

    /** Anvato cue to break PTS resolution. Active only for `ANVATO_CUE`. */
    private val metadataCueTracker: MetadataCueTracker? = when (config.ptsSource) {
        // Created only for the cue-based PTS source. When null, init skips the timed-metadata
        // subscription and the resume-cue anchor resolver always returns null.
        PtsSource.ANVATO_CUE -> MetadataCueTracker { code, message, details ->
            emitDiagnostic(code, message, details)
        }
        else -> null
    }

    /**
     * Receives break-active flags from dispatchEvent and pause/resume signals from the player
     * handlers; its onResume result decides whether content may keep playing.
     */
    private val pauseAdController = PauseAdController(debug = config.debug)

    /**
     * Bounded by the configured size; exportDiagnostics returns its contents and dispatchEvent
     * adds the event timeline to it.
     */
    private val diagnosticBuffer = DiagnosticBuffer(config.diagnostics.bufferSize)

    /**
     * Each provider change becomes an ExternalVendorConfigurationChangeEvent.
     */
    private val externalVendorConfigurationTracker = ExternalVendorConfigurationTracker { provider ->
        dispatchEvent(ExternalVendorConfigurationChangeEvent(provider, clock.now()))
    }

    /**
     * Reports are keyed by chain id, and breakId is set to that id so diagnostics can be filtered
     * the same way as per-break ones.
     */
    private val chainRecorder = BreakChainRecorder(clock) { report ->
        emitDiagnostic(
            "DA-BREAK-CHAIN",
            "Chain ${report.chainId}: ${report.breaks.size} break(s) in ${report.totalMs}ms",
            report.toMap() + ("breakId" to report.chainId),
        )
    }
    /**
     * Each finished transition measurement becomes a diagnostic. It reads configSummary at emit
     * time, so it reflects the values assigned in init.
     */
    private val transitionTimer = BreakTransitionTimer(clock) { measurement ->
        emitDiagnostic(
            "DA-BREAK-TRANSITION",
            "Transition ${measurement.kind.value} took ${measurement.durationMs}ms",
            buildMap<String, Any?> {
                put("transition", measurement.kind.value)
                put("durationMs", measurement.durationMs)
                put("breakId", measurement.breakId)
                put("adPreload", state.configSummary.adPreload)
                put("adInsertion", state.configSummary.adInsertion)
                // Phases exist only when the renderer got a phase reporter, which init installs
                // only in debug mode; otherwise the key is omitted.
                if (measurement.phases.isNotEmpty()) {
                    put("phases", measurement.phases.map { mapOf("name" to it.name, "atMs" to it.atMs, "sinceLastMs" to it.sinceLastMs) })
                }
                // Optional fields are added only when present, so consumers can test for the key
                // rather than for a null value.
                measurement.path?.let { put("path", it.value) }
                measurement.leadMs?.let { put("leadMs", it) }
            },
        )
        // Forwarded after the transition diagnostic, so a chain report that this measurement
        // completes is emitted after it.
        chainRecorder.transitionMeasured(measurement)
    }

    // -- Event Emitter --

    private val eventHandlers = LinkedHashMap<OptiViewAdsEventType, MutableSet<(OptiViewAdsEvent) -> Unit>>()
    /**
     * A set keeps registration order and ignores a second registration of the same lambda
     * instance.
     */
    private val diagnosticHandlers = LinkedHashSet<(DiagnosticEvent) -> Unit>()

    @Volatile
    private var isPictureInPicture = false

    /**
     * Kept as one instance so destroy can pass the same lambda to player.off. externalPlayback is
     * lateinit but is assigned in init before the subscription that can call this.
     */
    private val onExternalPlaybackChange: (Any?) -> Unit = { payload -> externalPlayback.onPlayerChange(payload) }

    /**
     * Assigned in init because its diagnose callback and tracker wiring need members declared
     * above.
     */
    private val scheduler: BreakScheduler
    private lateinit var externalPlayback: ExternalPlaybackGate

    /** Tracks current ad break status. */
    private lateinit var statusTracker: AdBreakStatusTracker

    /** Break lifecycle and break-end switch points. */
    private lateinit var lifecycle: BreakLifecycle

    /** Session start orchestration. */
    private lateinit var sessionStarter: SessionStarter

    /**
     * Built after sessionStarter because it takes it; callbacks created earlier in init reference
     * it only when they run.
     */
    private val ssbSwitchController: SsbSwitchController?

    private val onSeeked: (Any?) -> Unit
    /**
     * Each handler lives in a field so destroy can unregister the identical instance with
     * player.off.
     */
    private val onWaiting: (Any?) -> Unit
    private val onPlaying: (Any?) -> Unit
    private val onPause: (Any?) -> Unit
    private val onEnded: (Any?) -> Unit
    private val onTimeUpdate: (Any?) -> Unit
    private val onContentError: (Any?) -> Unit
    private val onTimedMetadata: (Any?) -> Unit

    /** Set once content has played in the session; pause ads are only offered after that. */
    private var contentHasPlayed = false

    /**
     * Order matters here. The gate's timeline lambda reads scheduler, lifecycle takes
     * statusTracker, and the session starter deps take lifecycle. Lambdas that call sessionStarter
     * before its assignment are safe only because they run after init.
     */
    init {
        val deliveryMode = config.deliveryMode
        // Payloads that are not TimedMetadataCue instances are dropped silently.
        val onSsaiTimedMetadata: (Any?) -> Unit = { payload ->
            (payload as? TimedMetadataCue)?.let { renderer.forwardSsaiTimedMetadata(it) }
        }
        // Preload mode depends on whether the player reports parallel buffering support.
        val preloadMode = resolvePreloadMode(config.adPreload.value, "", player.supportsParallelBuffering)
        // Resolved only so it can be compared against the forced overlay mode, which triggers the
        // unsupported diagnostic further down.
        val requestedInsertion = resolveInsertionMode(config.adInsertion.value, "", MediaSourceCapabilities(false, false))
        // Only overlay insertion is available on this runtime.
        val effectiveInsertion = InsertionMode.OVERLAY
        val chaining = config.chaining
        val tuneIn = config.tuneIn
        // This snapshot feeds transition diagnostics and exportDiagnostics; manifestOrigin is
        // added only at export time.
        state.configSummary = ConfigSummary(
            adPreload = preloadMode.value,
            adInsertion = effectiveInsertion.value,
            chainingEnabled = chaining.enabled,
            chainingMaxGapSeconds = chaining.maxGapSeconds,
            tuneInEnabled = tuneIn.enabled,
            tuneInMinBreakDurationSeconds = tuneIn.minBreakDurationSeconds,
            ptsSource = config.ptsSource.value,
            continueContentDuringBreak = config.continueContentDuringBreak,
            gam = config.gam?.let { GamSummary(false, it.streamActivityMonitorId) },
        )

        // Shares the metadata cue tracker, so cue-derived PTS values can drive break timing when
        // the cue-based source is active.
        scheduler = BreakScheduler(
            player = player,
            chaining = chaining,
            clock = clock,
            tuneIn = tuneIn,
            diagnose = { code, message, details -> emitDiagnostic(code, message, details) },
            breakWarnings = config.breakWarnings,
            cueTracker = metadataCueTracker,
            pdtGraceSeconds = config.pdtGraceSeconds,
        )
        // First access to the lazy scheduledBreaksTracker, which creates it and makes it receive
        // schedule changes.
        scheduler.scheduleObserver = scheduledBreaksTracker

        // The guard timeline is computed on demand from the scheduler's active break and next
        // pending break. The allowed callback both emits a diagnostic and notifies the switch
        // controller. The last lambda exposes the current switch phase.
        externalPlayback = ExternalPlaybackGate(
            player,
            config.externalPlayback.resolveBlockBeforeBreakSec(),
            {
                // Read once so the id and time come from the same pending-break pair.
                val nextPendingBreak = scheduler.getNextPendingBreak()
                GuardTimeline(
                    scheduler.getActiveBreak()?.id,
                    nextPendingBreak?.first,
                    nextPendingBreak?.second?.toDouble(),
                )
            },
            { code, message, details -> emitDiagnostic(code, message, details) },
            { trigger ->
                emitDiagnostic("DA-EXTERNAL-PLAYBACK-ALLOWED", "AirPlay allowed ($trigger)", mapOf("trigger" to trigger))
                ssbSwitchController?.onAllowed(trigger)
            },
            { state.ssb?.phase },
        )

        // The external-playback flag is reported only while the gate is managed; otherwise the
        // tracker gets null rather than false.
        statusTracker = AdBreakStatusTracker(
            clock,
            { event -> dispatchEvent(event) },
            { breakElement -> effectiveFormatOf(breakElement) },
            { breakId -> scheduler.getSecondsUntilBreak(breakId) },
            { if (externalPlayback.managed) externalPlayback.isAllowedNow() else null },
            { state.effectiveDeliveryMode },
        )

        // Break begin/end handling delegates back here for events, diagnostics and format
        // resolution. It also releases the content hold, clears a held pre-roll and applies any
        // pending channel switch when a break ends.
        lifecycle = BreakLifecycle(
            state,
            BreakLifecycleDeps(
                renderer,
                scheduler,
                manifestSource,
                transitionTimer,
                cmcdAdReporter,
                statusTracker,
                clock,
                { event -> dispatchEvent(event) },
                { code, msg, d -> emitDiagnostic(code, msg, d) },
                { message -> log(message) },
                { breakElement -> effectiveFormatOf(breakElement) },
                { breakElement -> reportPipFormatOverride(breakElement) },
                { sessionStarter.applyPendingChannelSwitch() },
                { externalPlayback.handleBreakEnded() },
                chainRecorder,
                { releaseContentHold(state, player) },
                { sessionStarter.clearHeldImmediatePreRoll() },
            ),
        )

        // One dependency bundle is shared by the session starter and the switch controller, so
        // both see the same scheduler, renderer, ticker and scope.
        val deps = SessionStarterDeps(
            player, renderer, manifestSource, scheduler, pauseAdController, cmcdAdReporter,
            ticker, scope, lifecycle, statusTracker, externalVendorConfigurationTracker,
            { lensReporter },
            onSsaiTimedMetadata,
            deliveryMode,
            config.continueContentDuringBreak,
            clock,
            { code, msg, d -> emitDiagnostic(code, msg, d) },
            { msg -> log(msg) },
            { event -> dispatchEvent(event) },
            { liveStartPushback.start() },
            externalPlayback,
        )
        sessionStarter = SessionStarter(state, deps)
        ssbSwitchController = SsbSwitchController(state, sessionStarter, deps)

        // Snapback applies only when the session is not SSAI and no switch state exists;
        // startSession reapplies this before every new session.
        configureVodSnapback(scheduler, renderer) {
            state.sessionDeliveryMode != DeliveryMode.SSAI && state.ssb == null
        }
        // After a content seek, the handler also discards any ad-server session the starter had
        // prepared.
        onSeeked = contentSnapbackHandler(scheduler) { sessionStarter.discardPreparedGamSessionAfterSeek() }
        // Waiting is reported only for content; stalls during an ad break are not surfaced from
        // here.
        onWaiting = { _ ->
            if (!renderer.isAdPlaying()) {
                dispatchEvent(WaitingEvent(PlaybackSource.CONTENT, null, null, clock.now()))
            }
        }
        // While a switch controller is active it owns playback state, so the whole handler is
        // skipped.
        onPlaying = { _ ->
            // An SSB switch in progress owns playback state.
            if (ssbSwitchController?.isActive != true) {
                // Set before the pause-ad check, so pause ads become eligible from the first
                // PLAYING event even when resume is refused.
                contentHasPlayed = true
                // A refused resume puts the player back into pause. Otherwise, if no ad is
                // playing, content start is marked, the out-of-break transition is settled and
                // PlayingEvent is dispatched.
                if (!pauseAdController.onResume()) {
                    player.pause()
                } else if (!renderer.isAdPlaying()) {
                    sessionStarter.markContentPlaybackStart()
                    transitionTimer.settle(BreakTransitionKind.OUT_OF_BREAK)
                    dispatchEvent(PlayingEvent(PlaybackSource.CONTENT, null, null, clock.now()))
                }
            }
        }
        // A pause offers a pause ad only when all of these hold: no ad playing, no active switch,
        // content already played, no pre-roll content hold, and no ad-start delay in the
        // scheduler.
        onPause = { _ ->
            if (!renderer.isAdPlaying() && ssbSwitchController?.isActive != true &&
                contentHasPlayed && state.preRollContentHoldHandler == null &&
                !scheduler.isAdStartDelayActive
            ) {
                pauseAdController.onPause()
            }
        }
        // Playback end is recorded only for content, so the end of an ad element does not mark the
        // content as finished.
        onEnded = { _ ->
            if (!renderer.isAdPlaying()) scheduler.markPlaybackEnd()
        }
        // Every content time update tells the starter that content is ready.
        onTimeUpdate = { _ -> sessionStarter.noteContentReady() }
        // The held pre-roll is cancelled first. The error is then both recorded as a diagnostic
        // and dispatched as an AdErrorEvent whose source is CONTENT.
        onContentError = { payload ->
            sessionStarter.cancelHeldImmediatePreRollOnContentError()
            val error = contentPlaybackError(payload)
            emitDiagnostic(
                "DA-CONTENT-PLAYBACK-ERROR",
                error.message ?: "Content playback error",
                PlaybackErrorContext.of(payload),
            )
            dispatchEvent(AdErrorEvent(PlaybackSource.CONTENT, null, null, error, clock.now()))
        }
        // Subscribed only when a cue tracker exists. Each cue is recorded and logged, and only
        // cues in the "presented" phase with a resolvable break PTS notify the scheduler.
        onTimedMetadata = { payload ->
            val cue = payload as? TimedMetadataCue
            if (cue != null) {
                val recorded = metadataCueTracker?.handleCue(cue) ?: false
                logAnvatoCue(cue, recorded)
                if (cue.phase == "presented" && metadataCueTracker != null) {
                    anvatoBreakCuePts(cue)?.let { pts -> scheduler.notifyCuePresented(pts) }
                }
            }
        }

        // Treats the break's numeric start as a PTS and maps it to media time. It yields null
        // without a tracker, or when start is non-numeric, NaN or infinite.
        renderer.setResumeCueAnchorResolver { breakElement ->
            val tracker = metadataCueTracker
            val start = (breakElement.start as? Number)?.toDouble()
            if (tracker != null && start != null && start.isFinite()) tracker.mediaTimeForPts(start) else null
        }
        renderer.installResumeCueEndSource(metadataCueTracker)
        renderer.setTransitionDurationMs(config.transition.effectiveDurationMs)
        renderer.initialize()
        renderer.setBreakCutSafetyMargin(config.adBreakCutSafetyMarginSec)
        renderer.setAdPreloadMode(preloadMode)
        renderer.setDoubleBoxAudio(config.doubleBoxAudio)
        // Triggered whenever config asks for anything but overlay insertion, since overlay is the
        // only mode used here.
        if (requestedInsertion != effectiveInsertion) {
            emitDiagnostic(
                "DA-SHARED-ELEMENT-UNSUPPORTED",
                "adInsertion=${requestedInsertion.value} is not supported by the Android runtime; using ${effectiveInsertion.value} insertion.",
                mapOf("requested" to requestedInsertion.value, "effective" to effectiveInsertion.value),
            )
        }
        // With chaining off the renderer gets a null resolver and so has no successor lookup.
        val chainResolver: ((String) -> Break?)? = if (chaining.enabled) {
            { breakId -> scheduler.getChainedSuccessor(breakId) }
        } else {
            null
        }
        renderer.setChainResolver(chainResolver)
        // Each quartile callback becomes an event carrying the break's effective format for the
        // current surface and the asset resolved from the asset id.
        renderer.setGamEventCallbacks(object : GamEventCallbacks {
            override fun onAdFirstQuartile(brk: Break, assetId: String, adIndex: Int?, totalAds: Int?) {
                dispatchEvent(AdFirstQuartileEvent(brk, assetId, clock.now(), effectiveFormatOf(brk), resolveBreakAsset(brk, assetId), adIndex, totalAds))
            }

            override fun onAdMidpoint(brk: Break, assetId: String, adIndex: Int?, totalAds: Int?) {
                dispatchEvent(AdMidpointEvent(brk, assetId, clock.now(), effectiveFormatOf(brk), resolveBreakAsset(brk, assetId), adIndex, totalAds))
            }

            override fun onAdThirdQuartile(brk: Break, assetId: String, adIndex: Int?, totalAds: Int?) {
                dispatchEvent(AdThirdQuartileEvent(brk, assetId, clock.now(), effectiveFormatOf(brk), resolveBreakAsset(brk, assetId), adIndex, totalAds))
            }
        })
        renderer.setDiagnoseHandler { code, message, details -> emitDiagnostic(code, message, details) }
        renderer.setPictureInPictureChangeHandler { active -> setPictureInPicture(active) }
        // The phase reporter is installed only in debug mode, which is why transition diagnostics
        // carry phases only then.
        val phaseReporter: ((String) -> Unit)? = if (debug) {
            { name -> transitionTimer.phase(name) }
        } else {
            null
        }
        renderer.setTransitionPhaseReporter(phaseReporter)
        // Renderer clicks go through clickAd, so the same suppression rules, diagnostic and
        // AdClickEvent apply.
        renderer.setAdClickHandler { clickAd() }
        // Pause-ad rendering is wired between the controller and renderer, with diagnostics
        // funnelled through emitDiagnostic.
        connectPauseAd(pauseAdController, renderer) { code, message, details -> emitDiagnostic(code, message, details) }
        // Response and request interceptors from config are installed once for the lifetime of
        // this instance; manifestSource reports their problems as diagnostics.
        manifestSource.setManifestInterceptor(config.interceptManifestResponse) { code, message, details ->
            emitDiagnostic(code, message, details)
        }
        manifestSource.setManifestRequestInterceptor(config.interceptManifestRequest) { code, message, details ->
            emitDiagnostic(code, message, details)
        }
        // These subscriptions are mirrored one for one by player.off calls in destroy.
        player.on(PlayerAdapterEvent.SEEKED, onSeeked)
        player.on(PlayerAdapterEvent.WAITING, onWaiting)
        player.on(PlayerAdapterEvent.PLAYING, onPlaying)
        player.on(PlayerAdapterEvent.PAUSE, onPause)
        player.on(PlayerAdapterEvent.ENDED, onEnded)
        player.on(PlayerAdapterEvent.ERROR, onContentError)
        player.on(PlayerAdapterEvent.TIMEUPDATE, onTimeUpdate)
        player.on(PlayerAdapterEvent.EXTERNALPLAYBACKCHANGE, onExternalPlaybackChange)
        if (metadataCueTracker != null) {
            player.on(PlayerAdapterEvent.TIMEDMETADATA, onTimedMetadata)
        }
        // Discovery is subscribed only for non-SSAI delivery with the flag on, and only when the
        // player implements AdsManifestUrlDiscovery; otherwise the unsubscribe stays null.
        if (deliveryMode != DeliveryMode.SSAI && manifestUrlDiscovery) {
            discoverabilityUnsubscribe = (player as? AdsManifestUrlDiscovery)?.onDiscoveredAdsManifestUrlChange { url ->
                onDiscoveredAdsManifestUrlChanged(
                    url,
                    discoveryDeps(),
                    scope,
                    { sessionConfig -> startSession(sessionConfig) },
                    { reason -> teardownSession(reason) },
                )
            }
        }
        log("OptiViewAds SDK initialized")
    }

    /**
     * Each setter passes the other current value through, so changing muted leaves volume
     * unchanged and vice versa.
     */
    public var muted: Boolean
        get() = audioController.muted
        set(value) { audioController.setAudio(value, audioController.volume) }

    public var volume: Double
        get() = audioController.volume
        set(value) { audioController.setAudio(audioController.muted, value) }

    /**
     * Resolves the manifest URL (waiting for discovery when enabled) and starts a new session,
     * ending any active one first.
     */
    public suspend fun startSession(config: SessionConfig) {
        // The bump is taken before resolving, so a later startSession, endSession or destroy moves
        // the counter past the captured value passed to resolution.
        state.bumpDiscoveryWaitGeneration()
        val discoveryWaitGeneration = state.discoveryWaitGeneration
        // A null URL returns early and leaves any currently active session running.
        val manifestUrl = resolveDiscoveredManifestUrl(discoveryDeps(), player, config, discoveryWaitGeneration) ?: return
        // The old session is torn down only after the new URL is resolved, so it keeps playing
        // during the discovery wait.
        if (state.sessionActive) {
            log("Ending previous session before starting new one")
            teardownSession("session-restart")
        }
        configureVodSnapback(scheduler, renderer) {
            state.sessionDeliveryMode != DeliveryMode.SSAI && state.ssb == null
        }
        sessionStarter.startSession(config, manifestUrl)
    }

    /** Tracks the current presentation surface. */
    @Suppress("CanBePrivate", "unused")
    public fun setPictureInPicture(active: Boolean) {
        // Repeated calls with the same value do nothing: no log and no renderer call.
        if (isPictureInPicture == active) return
        isPictureInPicture = active
        log("Picture-in-picture ${if (active) "entered" else "left"}")
        renderer.setPictureInPicture(active)
    }

    /** `true` while picture-in-picture is active. */
    public fun isPictureInPicture(): Boolean = isPictureInPicture

    /**
     * The surface is AD whenever the renderer is showing an ad, independent of picture-in-picture.
     */
    public fun getPresentationState(): PresentationState = PresentationState(
        pictureInPicture = isPictureInPicture,
        showing = if (renderer.isShowingAd()) PresentationSurface.AD else PresentationSurface.CONTENT,
    )

    // -- Public API Methods --

    // Play/pause are suppressed while an ad break is active.

    public fun play() {
        // Host-initiated play is ignored during an ad break; only a log line records it.
        if (renderer.isAdPlaying()) {
            log("play() suppressed — ad break is active")
            return
        }
        player.play()
    }

    /**
     * Mirrors play(): a pause request during an ad break is ignored.
     */
    public fun pause() {
        if (renderer.isAdPlaying()) {
            log("pause() suppressed — ad break is active")
            return
        }
        player.pause()
    }

    /**
     * Ignored without a session. The scheduler is told about the seek and plans it, and when
     * planning returns a jump it ticks once before the player seeks.
     */
    public fun seek(time: Double) {
        if (!state.sessionActive) return
        scheduler.notifyViewerSeek()
        val jump = scheduler.planSeek(time)
        if (jump != null) scheduler.tick()
        player.seekExact(time)
    }

    /**
     * Uses strict less-than against skipOffset. For example, with skipOffset 5 and 3.2 s elapsed,
     * the call is suppressed with a diagnostic; at exactly 5.0 s the break is skipped.
     */
    public fun skipAd(): Boolean {
        // Skipping is only allowed once the active break declares a skipOffset and
        // at least that many seconds of the break have elapsed.
        val breakElement = statusTracker.activeBreak
        if (!state.sessionActive || !renderer.isAdPlaying() || breakElement == null) {
            log("skipAd() suppressed — no active ad break")
            return false
        }
        val skipOffset = breakElement.controls?.skipOffset
        if (skipOffset == null) {
            log("skipAd() suppressed — break '${breakElement.id}' declares no controls.skipOffset")
            emitDiagnostic("DA-AD-SKIP-SUPPRESSED", "Skip requested but break declares no skipOffset", mapOf("breakId" to breakElement.id))
            return false
        }
        val elapsedSec = statusTracker.currentBreakElapsedSec()
        if (elapsedSec < skipOffset) {
            log("skipAd() suppressed — skipOffset ${skipOffset}s not reached (elapsed ${elapsedSec}s)")
            emitDiagnostic("DA-AD-SKIP-SUPPRESSED", "Skip requested before skipOffset", mapOf(
                "breakId" to breakElement.id, "skipOffset" to skipOffset, "elapsedSec" to elapsedSec,
            ))
            return false
        }
        log("skipAd() — skipping break '${breakElement.id}' at ${elapsedSec}s (skipOffset ${skipOffset}s)")
        emitDiagnostic("DA-AD-SKIPPED", "Break skipped by viewer", mapOf(
            "breakId" to breakElement.id, "skipOffset" to skipOffset, "elapsedSec" to elapsedSec,
        ))
        // The CMCD reporter learns of the skip before the renderer ends the break.
        cmcdAdReporter.onSkipRequested(breakElement.id)
        renderer.skipBreak()
        return true
    }

    // -- Ad interaction --

    /**
     * Reports a click on the ad on screen and returns its click-through URL, if any.
     * Returns `null` when no ad is on screen.
     */
    public fun clickAd(): String? {
        // The clicked asset is resolved before the guard. The call returns null unless a session
        // is active, an ad is playing, a break is known and an asset id was found.
        val breakElement = statusTracker.activeBreak
        val (assetId, asset) = clickedAsset(renderer, statusTracker, breakElement)
        if (!state.sessionActive || !renderer.isAdPlaying() || breakElement == null || assetId == null) {
            log("clickAd() suppressed — no ad on screen")
            return null
        }
        // The diagnostic records an empty string when there is no click-through, while the return
        // value stays null.
        val clickThrough = asset?.interaction?.clickThrough
        emitDiagnostic("DA-AD-CLICKED", "Ad clicked", mapOf(
            "breakId" to breakElement.id, "assetId" to assetId, "clickThrough" to (clickThrough ?: ""),
        ))
        dispatchEvent(AdClickEvent(breakElement, assetId, clickThrough, clock.now(), effectiveFormatOf(breakElement), asset))
        return clickThrough
    }

    /**
     * The bump happens even without an active session, so a startSession still waiting on
     * discovery sees it has been superseded.
     */
    public fun endSession() {
        state.bumpDiscoveryWaitGeneration()
        if (!state.sessionActive) return
        teardownSession("end-session")
    }

    @Suppress("unused")
    public fun updateAssetParameters(params: Map<String, String>) {
        // Ignored without a session; the full map replaces the previous runtime parameters in
        // state and is forwarded to the renderer.
        if (!state.sessionActive) { log("updateAssetParameters called but no active session."); return }
        state.runtimeAssetParameters = params
        renderer.updateAssetParameters(params)
        log("Asset parameters updated")
    }

    /**
     * Variant of [updateAssetParameterMacroValues] taking plain string resolvers.
     */
    @Suppress("CanBePrivate", "unused")
    public fun updateAssetParameterMacros(macros: Map<String, (() -> String)?>) {
        // Each string resolver is wrapped into one that returns AssetParameterMacroValue.of its
        // result; null resolvers stay null.
        updateAssetParameterMacroValues(macros.mapValues { (_, resolver) ->
            resolver?.let { fn -> { AssetParameterMacroValue.of(fn()) } }
        })
    }

    /**
     * Macro overrides are merged over the current runtime macros.
     */
    public fun updateAssetParameterMacroValues(macros: Map<String, (() -> AssetParameterMacroValue)?>) {
        if (!state.sessionActive) { log("updateAssetParameterMacroValues called but no active session."); return }
        // A map plus merges with later keys winning. For example, {a,b} + {b,c} keeps a, replaces
        // b and adds c, while the renderer receives only {b,c}.
        state.runtimeAssetParameterMacros = state.runtimeAssetParameterMacros + macros
        renderer.updateAssetParameterMacros(macros)
        emitDiagnostic(
            "DA-ASSET-PARAMETERS-UPDATED",
            "Asset parameter macros updated.",
            mapOf("source" to "macros", "keys" to macros.keys.sorted()),
        )
        log("Asset parameter macro values updated")
    }

    public fun addEventListener(event: OptiViewAdsEventType, handler: (OptiViewAdsEvent) -> Unit) {
        // Handlers are kept per event type in a set, so adding the same instance twice still calls
        // it once, in registration order.
        eventHandlers.getOrPut(event) { LinkedHashSet() }.add(handler)
    }

    public fun removeEventListener(event: OptiViewAdsEventType, handler: (OptiViewAdsEvent) -> Unit) {
        // Removing an unknown handler or event type is a no-op.
        eventHandlers[event]?.remove(handler)
    }

    /**
     * Diagnostic handlers are global, not per code.
     */
    public fun onDiagnostic(handler: (DiagnosticEvent) -> Unit) {
        diagnosticHandlers.add(handler)
    }

    public fun offDiagnostic(handler: (DiagnosticEvent) -> Unit) {
        diagnosticHandlers.remove(handler)
    }

    /**
     * userAgent comes from the http.agent system property and may be null; the summary copy adds
     * the current manifest origin.
     */
    public fun exportDiagnostics(): DiagnosticReport = DiagnosticReport(
        sdkVersion = version,
        generatedAt = clock.now(),
        userAgent = System.getProperty("http.agent"),
        config = state.configSummary.copy(manifestOrigin = state.manifestOrigin),
        diagnostics = diagnosticBuffer.all,
    )

    public val isAdPlaying: Boolean get() = renderer.isAdPlaying()

    public val isSessionActive: Boolean get() = state.sessionActive

    /**
     * Player handlers are unregistered before any session teardown; the discovery generation is
     * bumped after unsubscribing so a pending wait is invalidated.
     */
    public fun destroy() {
        audioController.dispose()
        externalPlayback.dispose()
        ssbSwitchController?.dispose()
        player.off(PlayerAdapterEvent.SEEKED, onSeeked)
        player.off(PlayerAdapterEvent.WAITING, onWaiting)
        player.off(PlayerAdapterEvent.PLAYING, onPlaying)
        player.off(PlayerAdapterEvent.PAUSE, onPause)
        player.off(PlayerAdapterEvent.ENDED, onEnded)
        player.off(PlayerAdapterEvent.ERROR, onContentError)
        player.off(PlayerAdapterEvent.TIMEUPDATE, onTimeUpdate)
        player.off(PlayerAdapterEvent.EXTERNALPLAYBACKCHANGE, onExternalPlaybackChange)
        if (metadataCueTracker != null) player.off(PlayerAdapterEvent.TIMEDMETADATA, onTimedMetadata)
        if (state.sessionActive) teardownSession("destroy")
        discoverabilityUnsubscribe?.invoke()
        discoverabilityUnsubscribe = null
        state.bumpDiscoveryWaitGeneration()
        pauseAdController.destroy()
        manifestSource.destroy()
        renderer.destroy()
        lensReporter.destroy()
        eventHandlers.clear()
        // Cancelling the scope last stops coroutines launched on it by the session starter and
        // discovery.
        scope.cancel()
        log("Destroyed")
    }

    /**
     * Delegates to the status tracker, which teardownSession resets.
     */
    public val adBreakStatus: AdBreakStatus get() = statusTracker.getAdBreakStatus()

    /**
     * Empty whenever no session is active, even if the tracker still holds entries.
     */
    public val scheduledBreaks: List<ScheduledBreak>
        get() = if (state.sessionActive) scheduledBreaksTracker.publicBreaks() else emptyList()

    /**
     * Returns the first entry for the provider, resolved by the renderer, with its asset
     * parameters copied via toMap.
     */
    public fun getExternalVendorConfiguration(provider: String): ExternalVendorConfiguration? {
        if (!state.sessionActive) return null
        return externalVendorConfigurationTracker.entries.firstOrNull { it.provider == provider }
            ?.let { configuration ->
                val resolved = renderer.resolveExternalVendorConfiguration(configuration)
                ExternalVendorConfiguration(resolved.provider, resolved.assetParameters.toMap())
            }
    }

    public val externalVendorConfiguration: List<ExternalVendorConfiguration>
        get() = if (state.sessionActive) {
            externalVendorConfigurationTracker.entries.map {
                val resolved = renderer.resolveExternalVendorConfiguration(it)
                ExternalVendorConfiguration(resolved.provider, resolved.assetParameters.toMap())
            }
        } else emptyList()

    /**
     * Generations are captured before handlers run. A listener that ends or restarts the session,
     * or resets the break list, makes the post-handler bookkeeping stop. For example, endSession
     * inside an AdBreakBeginEvent listener bumps sessionGeneration, so markPlayed is skipped.
     */
    private fun dispatchEvent(event: OptiViewAdsEvent) {
        val sessionGenAtDispatch = state.sessionGeneration
        val breaksGenAtDispatch = scheduledBreaksTracker.generation

        // Overlay breaks do not count as an active break for pause ads.
        if (event is AdBreakBeginEvent) {
            // Overlay breaks leave pause ads eligible; every break end clears the flag.
            pauseAdController.setAdBreakActive(event.format != BreakFormat.OVERLAY)
        } else if (event is AdBreakEndEvent) {
            pauseAdController.setAdBreakActive(false)
        }

        // Recording and CMCD reporting happen before listeners, so a throwing listener cannot
        // remove an event from the timeline.
        recordEventTimeline(diagnosticBuffer, event)
        cmcdAdReporter.onEvent(event)

        val handlers = eventHandlers[event.type] ?: emptySet()
        // Iterates a copy so listeners may add or remove listeners during dispatch; exceptions are
        // logged and the remaining listeners still run.
        for (handler in handlers.toList()) {
            try {
                handler(event)
            } catch (e: Throwable) {
                log("Event handler error: $e")
            }
        }

        if (!state.sessionActive) return
        if (sessionGenAtDispatch != state.sessionGeneration) return
        if (breaksGenAtDispatch != scheduledBreaksTracker.generation) return

        if (event is AdBreakBeginEvent) {
            // A started break is marked as played in the public schedule.
            scheduledBreaksTracker.markPlayed(event.break_.id)
        }
        // Only overlap skips remove a break from the public schedule; other skip reasons leave it
        // listed.
        if (event is AdBreakSkippedEvent && event.reason == AdBreakSkipReason.OVERLAP) {
            scheduledBreaksTracker.exclude(event.breakInfo.id)
        }
    }

    // -- Internal Helpers --

    private fun discoveryDeps(): DiscoveryDeps = DiscoveryDeps(
        state,
        { code, message, details -> emitDiagnostic(code, message, details) },
        { message -> log(message) },
        discoveryWaitTimeoutMs,
        manifestUrlDiscovery,
    )

    /** The break's declared format as it plays on the current surface. */
    private fun effectiveFormatOf(brk: Break): BreakFormat? =
        effectiveBreakFormat(selectDeclaredFormat(brk, renderer.variantSelectionInputs()), isPictureInPicture)

    /**
     * Emits only when picture-in-picture overrides the declared format, and always reports SINGLE
     * as the effective format.
     */
    private fun reportPipFormatOverride(breakInfo: Break) {
        val declared = selectDeclaredFormat(breakInfo, renderer.variantSelectionInputs())
        if (!pipOverridesFormat(declared, isPictureInPicture)) return
        emitDiagnostic(
            "DA-PIP-FORMAT-OVERRIDE",
            "Picture-in-picture: ${declared?.value} break plays as single: ${breakInfo.id}",
            mapOf(
                "breakId" to breakInfo.id,
                "declared" to declared?.value,
                "effective" to BreakFormat.SINGLE.value,
                "reason" to "picture-in-picture",
            ),
        )
    }

    /**
     * Tears down the active session; [reason] is reported for any abandoned break.
     */
    private fun teardownSession(reason: String) {
        // The session is marked inactive and its generation bumped before the abandoned break is
        // reported, so events dispatched during that report reach listeners but skip schedule
        // bookkeeping.
        liveStartPushback.stop()
        externalPlayback.managed = false
        ssbSwitchController?.reset()
        state.sessionActive = false
        // Invalidate every in-flight callback of the ended session.
        state.sessionGeneration += 1

        lifecycle.reportAbandonedBreak(reason)

        // Stop ticker
        ticker.stop()

        // The start deadline and pre-marker belong to the ending session and must not fire into
        // the next one.
        sessionStarter.cancelStartDeadline()
        sessionStarter.disarmPreMarker()

        manifestSource.reset()

        // Stop scheduler
        scheduler.stop()
        // The scheduler is both stopped and destroyed here, yet stays the same instance for later
        // sessions.
        scheduler.destroy()

        statusTracker.resetAdBreakStatus()

        scheduledBreaksTracker.reset()

        pauseAdController.reset()
        // Reset so pause ads stay unavailable in the next session until its content sends PLAYING.
        contentHasPlayed = false

        sessionStarter.clearHeldImmediatePreRoll()
        sessionStarter.resetContentPlaybackStart()
        chainRecorder.flush()
        transitionTimer.reset()
        renderer.hidePauseAd()
        renderer.endGamSession()
        sessionStarter.endSteeredSsai()
        state.sessionDeliveryMode = null

        state.sessionConfig = null
        state.resolvedManifestUrl = null
        state.manifestUrlFromDiscovery = false
        state.sessionManifest = null

        externalVendorConfigurationTracker.reset()

        state.pendingChannelSwitch = null
        state.runtimeAssetParameters = null
        // Reset to an empty map rather than null, so the merge in updateAssetParameterMacroValues
        // starts cleanly.
        state.runtimeAssetParameterMacros = emptyMap()
        state.manifestAssetParameters = null
        state.channelSwitchInFlight = false

        cmcdAdReporter.onSessionEnd()
        lensReporter.endSession()
        // Clearing these sets lets the next session log the same cues and treat manifest break ids
        // as new.
        state.anvatoObservedLogged.clear()
        state.seenManifestBreakIds.clear()

        // Emitted last, after every component has been reset.
        emitDiagnostic("DA-SESSION-ENDED", "Session ended", null)
        log("Session ended")
    }

    /**
     * Reports each distinct Anvato cue once per session.
     */
    private fun logAnvatoCue(cue: TimedMetadataCue, resolved: Boolean) {
        // Only cues whose parsed type is "cue" are reported. The dedupe key is the start time plus
        // the raw payload, so the same payload at a new media time is reported again.
        if (metadataCueTracker == null) return
        if (!isAnvatoCue(cue)) return
        val data = cue.messageData ?: ""
        val fields = parseAnvatoPayload(data)
        if (fields["type"] != "cue") return
        if (!state.anvatoObservedLogged.add("${cue.startTime}|$data")) return
        // The PTS derived from the cue is preferred, falling back to the raw pts field of the
        // payload.
        val pts = anvatoBreakCuePts(cue) ?: fields["pts"]
        emitDiagnostic(
            "DA-ANVATO-CUE-OBSERVED",
            "Anvato cue observed: pts=${fields["pts"]} at media time ${cue.startTime}s",
            mapOf(
                "pts" to pts,
                "mediaTime" to cue.startTime,
                "playheadSec" to player.currentTime,
                "recorded" to resolved,
                "payload" to data.take(300),
            ),
        )
    }

    /**
     * Records a diagnostic and forwards it to the registered handlers. Level and category come
     * from the generated code table.
     */
    private fun emitDiagnostic(code: String, message: String, ctx: Map<String, Any?>?) {
        // Codes missing from the generated table default to INFO level and LIFECYCLE category.
        val info = DIAGNOSTIC_CODES[code]

        val event = DiagnosticEvent(
            ts = clock.now(),
            level = info?.level ?: DiagnosticLevel.INFO,
            code = code,
            category = info?.category ?: DiagnosticCategory.LIFECYCLE,
            message = message,
            context = ctx,
        )

        // Buffered before handlers run, so exportDiagnostics includes the event even when a
        // handler throws.
        diagnosticBuffer.record(event)

        // Forward to external handlers
        for (handler in diagnosticHandlers.toList()) {
            try {
                handler(event)
            } catch (e: Throwable) {
                log("Diagnostic handler error: $e")
            }
        }

        // Debug console
        if (debug) {
            // Console output appears only in debug mode and is independent of registered handlers.
            println("[OptiViewAds] $code $message ${ctx ?: ""}")
        }
    }

    private fun log(message: String) {
        if (debug) println("[OptiViewAds] $message")
    }

    /** Turns a player error payload (throwable or `code`/`message` map) into a throwable. */
    private fun contentPlaybackError(payload: Any?): Throwable {
        // For example, a map with code 4 and message "x" gives "Content playback error (code 4):
        // x"; a non-numeric code or non-string message is left out of the text.
        val base = "Content playback error"
        if (payload is Throwable) return payload
        if (payload is Map<*, *>) {
            val code = (payload["code"] as? Number)?.let { " (code $it)" } ?: ""
            val message = (payload["message"] as? String)?.let { ": $it" } ?: ""
            if (code.isEmpty() && message.isEmpty()) return Exception(base)
            return Exception(base + code + message)
        }
        return Exception(base)
    }
}

/**
 * Records an SDK event into the diagnostic buffer only (DA-EVENT), so exportDiagnostics carries one
 * timeline of diagnostics and events; aderror is recorded at ERROR level.
 */
internal fun recordEventTimeline(buffer: DiagnosticBuffer, event: OptiViewAdsEvent) {
    buffer.record(
        DiagnosticEvent(
            event.timestamp,
            if (event.type == OptiViewAdsEventType.ADERROR) DiagnosticLevel.ERROR else DiagnosticLevel.INFO,
            "DA-EVENT",
            DiagnosticCategory.EVENT,
            "SDK event: ${event.type.value}",
            mapOf("eventType" to event.type.value),
        )
    )
}
