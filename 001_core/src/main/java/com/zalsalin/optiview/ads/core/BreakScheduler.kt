/*
 * Keeps a table of ad breaks from each manifest update and walks it on every tick, deciding per
 * break whether to start, delay, tune into or skip it, and reports each decision through host
 * callbacks registered with start. Timing comes from breakTiming in the manifest's timebase;
 * gating comes from the played-time tracker (ad start delay, pre-rolls), the content-end marker
 * (post-rolls) and the snapback guard (seek crossings and bookmarks). Breaks move from PENDING to
 * ACTIVE, SKIPPED or CHAINED, and skipped or completed ids are kept in skippedIds so later
 * manifests cannot re-add them. The host must call start before ticks can report starts, then feed
 * updateManifest and tick; playback start, content end and seek notifications adjust the gating
 * state that evaluateBreaks reads.
 */
package com.zalsalin.optiview.ads.core

import kotlin.math.max
import kotlin.math.min

/**
 * Schedules detected ad breaks against the player timeline.
 *
 * Each tick computes time-until-break and:
 * - Calls `onBreakApproaching` once per break, within [approachWindowSec] seconds of its start;
 *   the host may veto by returning `false`.
 * - Calls `onBreakStart` when the break's start time is reached.
 * - Calls `onBreakSkipped` when a break can no longer be played.
 * - Holds break starts until [BreakManifest.adStartDelay] of playback has accumulated.
 */
@OptiViewInternalApi
class BreakScheduler(
    private val player: PlayerAdapter,
    chaining: ChainingConfig = ChainingConfig(false, 0.0),
    private val clock: Clock = systemClock,
    tuneIn: TuneInConfig = TuneInConfig(false, 0.0),
    private val diagnose: ((String, String, Map<String, Any?>?) -> Unit)? = null,
    private val breakWarnings: BreakWarningsConfig = BreakWarningsConfig(),
    private val cueTracker: MetadataCueTracker? = null,
    pdtGraceSeconds: Double = DEFAULT_PDT_GRACE_SECONDS,
) {
    /**
     * Keyed by break id in insertion order, so evaluateBreaks visits breaks in the order they
     * first appeared, and the first break that starts or is skipped as late ends that pass.
     */
    private val trackedBreaks = LinkedHashMap<String, TrackedBreak>()
    /**
     * Host callbacks assigned by start; stop clears only the start callback, destroy clears them
     * all.
     */
    private var onBreakStart: ((Break, BreakStartContext) -> Unit)? = null
    private var eventBoundaryCheck: ((Long?) -> Boolean)? = null
    private var onBreakApproaching: ((Break) -> Boolean)? = null
    private var onBreakWarning: ((Break, Int, Int) -> Unit)? = null
    private var onBreakAborted: ((Break) -> Unit)? = null
    private var onBreakSkipped: ((Break, AdBreakSkipReason) -> Unit)? = null

    // Active breaks already handed back to content (removed from the manifest or past their wallclock window).
    private val returnedEarlyIds = mutableSetOf<String>()
    /**
     * Ids whose approach the host accepted; notifyApproaching never asks about these again.
     */
    private val approachingIds = mutableSetOf<String>()
    /**
     * Ids the host vetoed; they remain askable and are offered again when a hold is released.
     */
    private val deferredIds = mutableSetOf<String>()
    private val warningTracker = BreakWarningTracker()
    /**
     * Ids skipped or completed. updateManifest ignores manifest entries with these ids, so a skip
     * is permanent until a snapback requeue removes the id or a channel switch clears the set.
     */
    private val skippedIds = mutableSetOf<String>()
    private val missedBreaks = LinkedHashMap<String, Break>() // completed or late-skipped breaks, for rewind re-arm

    /** Resolves break start times and the current time in the stream's timebase. */
    private val breakTiming = BreakTiming(player, clock, cueTracker, diagnose, pdtGraceSeconds)
    /**
     * Shares the same collections as the scheduler, so re-arming done there is visible here
     * without copying.
     */
    private val rewindRearm = RewindRearm(trackedBreaks, missedBreaks, skippedIds, approachingIds, breakTiming)
    /**
     * Earliest current time observed in ms; it only ever decreases until destroy.
     */
    private var lastSeekTime: Double? = null
    /**
     * Tolerance below lastSeekTime before a break counts as passed by a seek.
     */
    private val seekWindowMs = 1000.0

    // Breaks whose start was reported from a presented cue (see [notifyCuePresented]).
    private val presentedCueIds = mutableSetOf<String>()

    /** Ad start delay, seconds → ms. Breaks only start after this much playback has accumulated. */
    private var adStartDelayMs: Double = 0.0

    /** Once set, manifest updates no longer change [adStartDelayMs]. */
    private var adStartDelayLocked = false

    /** Direct holds ([holdBreakStarts]/[releaseBreakStarts]). */
    private var breakStartsHeld = false

    /**
     * True only while a [releaseBreakStarts] re-evaluation runs after a hold; breaks deferred
     * by the host are offered to `onBreakApproaching` again then.
     */
    private var resumingHeldStarts = false
    private var onAdStartDelayElapsed: (() -> Unit)? = null
    private var adStartDelayFired = false // fire the start-delay edge only once
    /**
     * Accumulates played time from the current-time samples fed by evaluateBreaks; it supplies
     * both total and per-channel played time.
     */
    private val playedTimeTracker = PlayedTimeTracker(clock)

    // Event ids seen across manifest updates, for [isSchedulableEvent].
    private val seenEventIds = mutableSetOf<String>()

    /** Snapback state: bookmark, seek crossings and played/skipped breaks. */
    private val snapbackGuard = SnapbackGuard(diagnose)
    /**
     * Set by setSnapbackOnSeek; snapback eligibility also requires the MEDIATIME timebase.
     */
    private var snapbackOnSeekEnabled = false
    private var lastEndTimeMs: Long? = null // clock time at content end; anchors post-roll delays

    /** Content-end evidence for post-roll scheduling. */
    private val contentEndTracker = ContentEndTracker(player, clock, diagnose)

    /** True while the session is rebuilding the content stream. */
    private var contentReloading = false

    /** True while the session runs its startup seek. */
    @Volatile
    private var startupSeeking = false

    /** Our own scheduler seek in flight — never a rewind. */
    private var internalSeek = false
    private val tuneInEnabled = tuneIn.enabled
    /**
     * Negative config values clamp to zero, so with a zero minimum any positive remaining time is
     * enough; 12 s becomes 12000 ms.
     */
    private val minTuneInDurationMs = max(0.0, tuneIn.minBreakDurationSeconds) * 1000.0
    /**
     * A reached break up to 5000 ms late still starts normally; beyond that the tune-in branch
     * decides.
     */
    private val tuneInMaxLateMs = 5_000.0 // starts later than this go through tune-in

    /**
     * Works on the same trackedBreaks map, so chaining and activation change the states this
     * scheduler reads.
     */
    private val breakChain = BreakChain(
        breaks = trackedBreaks,
        enabled = chaining.enabled,
        maxGapMs = max(0.0, chaining.maxGapSeconds) * 1000.0,
        toleranceMs = tuneInMaxLateMs,
        getBreakStartTime = { b ->
            // A snapback-skipped break is not chained.
            if (breakTiming.timebase == Timebase.MEDIATIME && snapbackGuard.isSkipped(b.id)) null
            else breakTiming.getBreakStartTime(b)
        },
    )

    /**
     * How far past a wallclock break's end the host may stay before the scheduler aborts the
     * break and returns the viewer to content.
     */
    private val escapeWindowMs = 12_000.0
    /**
     * Approach callbacks fire when the rounded seconds until start are between 1 and 8 inclusive.
     */
    private val approachWindowSec = 8

    /**
     * Time (ms) until the nearest pending wallclock break starts, when that is within 250 ms.
     * Recomputed on each evaluation; `null` when there is none.
     */
    var nextStartDeadlineMs: Double? = null
        private set

    /**
     * Reset at the start of each evaluation and offered each pending non-PTS break, so its
     * contents describe the latest pass only.
     */
    private val preMarkerState = PreMarkerState()

    /** Notified of manifest updates, channel switches, ticks and bookmark skips. */
    var scheduleObserver: ScheduledBreaksObserver? = null

    /** While true, [tick] skips its evaluation. */
    @Volatile
    private var ticksSuspended = false

    /**
     * Read-only view of the pre-marker state from the most recent evaluation.
     */
    val preMarker: PreMarkerState get() = preMarkerState

    /**
     * Hands the chain's claim bookkeeping to breakChain; nothing here changes.
     */
    fun claimChain(breakId: String) {
        breakChain.claim(breakId)
    }

    fun setOnChainSuccessorChanged(callback: ((Break, Break?) -> Unit)?) {
        breakChain.setOnSuccessorChanged(callback)
    }

    /**
     * Resets played-time tracking, so the ad start delay and pre-roll delays count from zero again
     * on the next start.
     */
    fun clearPlaybackStart() {
        playedTimeTracker.reset()
    }

    /**
     * Call once playback actually begins. A replay after content end clears the end marker; the
     * first call captures the bookmark and starts the played-time tracker.
     */
    fun markPlaybackStart() {
        // A replay after content end clears the end marker so post-roll timing no longer counts
        // from the old end.
        if (lastEndTimeMs != null && contentEndTracker.isReplay(player.currentTime, true)) {
            lastEndTimeMs = null
            contentEndTracker.resetSample()
        }
        // Later calls stop here, so the bookmark and tracker are seeded only once per tracker
        // reset.
        if (playedTimeTracker.playbackStarted) return
        snapbackGuard.bookmark.capture(player.currentTime, breakTiming.timebase)
        playedTimeTracker.markPlaybackStart(breakTiming.peekPosition())
    }

    /**
     * Record content end; the first call anchors post-roll delays.
     * No-op if already marked.
     */
    fun markPlaybackEnd() {
        // Keeps the first end time, so post-roll delays are counted from the first end even if
        // content-end evidence repeats.
        if (lastEndTimeMs != null) return
        lastEndTimeMs = clock.now()
        contentEndTracker.mark(player.currentTime)
    }

    /** The break chained behind `breakId`, or null. */
    fun getChainedSuccessor(breakId: String): Break? = breakChain.successorOf(breakId)

    /** Activates the break chained behind `breakId` and marks it played. */
    fun activateChainedBreak(breakId: String) {
        breakChain.activate(breakId)
        snapbackGuard.markPlayed(breakId)
    }

    /**
     * The break stays in trackedBreaks as SKIPPED until the next manifest update removes it; the
     * host hears about it after the state and skippedIds are already updated.
     */
    private fun skipBreak(tb: TrackedBreak, reason: AdBreakSkipReason) {
        tb.state = BreakState.SKIPPED
        skippedIds.add(tb.breakInfo.id)
        onBreakSkipped?.invoke(tb.breakInfo, reason)
    }

    fun updateManifest(manifest: BreakManifest) {
        // The timebase is set first because every timing call below and on later ticks reads it.
        breakTiming.timebase = manifest.timebase
        // adStartDelay follows the manifest until it is locked.
        val previousDelay = adStartDelayMs
        if (!adStartDelayLocked) {
            adStartDelayMs = max(0.0, manifest.adStartDelay ?: 0.0) * 1000.0
        }
        // A positive delay that an update drops to zero fires the elapsed callback once, as if it
        // had run out; adStartDelayFired stops any second firing.
        if (previousDelay > 0 && adStartDelayMs == 0.0 && !adStartDelayFired) {
            adStartDelayFired = true
            onAdStartDelayElapsed?.invoke()
        }
        for (brk in manifest.breaks) {
            if (brk.isPauseBreak) continue
            // The seen-event set persists across updates, so which breaks pass depends on earlier
            // manifests as well.
            if (!isSchedulableEvent(brk, seenEventIds, diagnose)) continue
            if (skippedIds.contains(brk.id)) continue
            val tb = trackedBreaks[brk.id]
            if (tb == null) {
                trackedBreaks[brk.id] = TrackedBreak(brk, BreakState.PENDING)
            } else if (tb.state == BreakState.PENDING || tb.state == BreakState.CHAINED) {
                tb.breakInfo = brk // a CHAINED successor stays current until activation
            }
        }

        // An active break dropped from the manifest is not skipped;
        // the viewer is returned to content instead.
        val manifestIds = manifest.breaks.map { it.id }.toSet()
        // returnedEarlyIds stops the same active break from being aborted again on every later
        // update while it stays missing.
        val removedActiveIds = trackedBreaks.values
            .filter { it.state == BreakState.ACTIVE && it.breakInfo.id !in manifestIds && it.breakInfo.id !in returnedEarlyIds }.toList()
        for (tb in removedActiveIds) {
            returnedEarlyIds.add(tb.breakInfo.id)
            diagnose?.invoke(
                "DA-BREAK-EARLY-RETURN",
                "Active break removed from manifest; returning to content early",
                mapOf("breakId" to tb.breakInfo.id),
            )
            onBreakAborted?.invoke(tb.breakInfo)
        }

        val removedIds = mutableListOf<String>()
        // Iterates a snapshot because skipBreak calls out to the host, which may call back into
        // the scheduler; removal happens after the loop.
        for ((id, tb) in trackedBreaks.toMap()) {
            if (tb.state != BreakState.COMPLETED && tb.state != BreakState.SKIPPED) {
                // A pending or chained break missing from the manifest is skipped as REMOVED; an
                // ACTIVE one is left tracked because the early-return handling above already
                // covered it.
                if (id !in manifestIds && tb.state != BreakState.ACTIVE) {
                    skipBreak(tb, AdBreakSkipReason.REMOVED)
                    removedIds.add(id)
                }
                continue
            }
            // Completed and skipped entries are always dropped from tracking; their ids stay in
            // skippedIds.
            removedIds.add(id)
        }
        for (id in removedIds) {
            trackedBreaks.remove(id)
            approachingIds.remove(id)
            deferredIds.remove(id)
            warningTracker.remove(id)
        }

        // Refresh the chain behind the active break.
        val activeBreak = getActiveBreak()
        // A break already handed back to content gets no chain refresh.
        if (activeBreak != null && activeBreak.id !in returnedEarlyIds) breakChain.refresh(activeBreak)

        scheduleObserver?.update(manifest)
    }

    /**
     * Applies a manifest at an event boundary. Once playback has started, the manifest's ad start
     * delay is replaced by zero and locked.
     */
    fun applyEventBoundary(manifest: BreakManifest) {
        // Example: with playback started and a manifest delay of 10 s, the update applies a delay
        // of 0, then the lock keeps later manifests from restoring the 10 s.
        val playbackStarted = playedTimeTracker.playbackStarted
        updateManifest(
            if (playbackStarted) manifest.copy(adStartDelay = 0.0) else manifest,
        )
        if (playbackStarted) adStartDelayLocked = true
    }

    /**
     * Check consulted by [tick] with the current time (ms); returning `false` skips that tick's
     * evaluation. Null always evaluates.
     */
    fun setEventBoundaryCheck(check: ((Long?) -> Boolean)?) {
        eventBoundaryCheck = check
    }

    /**
     * Resets per-channel state for a channel switch. Only the currently active break is kept;
     * it is left out of the new manifest so it is not scheduled again.
     */
    fun resetForChannelSwitch(manifest: BreakManifest) {
        // Clears all per-channel bookkeeping except the active break, so the new channel's breaks
        // are tracked from scratch.
        snapbackGuard.reset()
        val keep = getActiveBreak()?.id
        trackedBreaks.keys.filterNot { it == keep }.forEach { trackedBreaks.remove(it) }
        // Only the kept break's early-return mark survives, so it is not aborted again.
        returnedEarlyIds.retainAll(setOfNotNull(keep))
        skippedIds.clear()
        missedBreaks.clear()
        approachingIds.clear()
        deferredIds.clear()
        warningTracker.clear()
        seenEventIds.clear()
        presentedCueIds.clear()
        breakTiming.clearAnvatoDiagnosed()
        lastEndTimeMs = null
        contentEndTracker.resetSample()
        // After playback has started, the new channel gets no ad start delay.
        if (playedTimeTracker.playbackStarted) {
            adStartDelayMs = 0.0
            adStartDelayLocked = true
        }
        // Starts a new per-channel played count, which pre-roll delays measure against.
        playedTimeTracker.beginChannel()
        // Without an active break the manifest passes through unchanged.
        val switched = keep?.let { manifest.copy(breaks = manifest.breaks.filter { b -> b.id != it }) } ?: manifest
        scheduleObserver?.resetForChannelSwitch(switched)
        updateManifest(switched)
    }

    /**
     * Must be called before ticks can report starts; calling it again replaces every callback,
     * including with null for omitted optional ones.
     */
    fun start(
        onBreakStart: (Break, BreakStartContext) -> Unit,
        onBreakApproaching: ((Break) -> Boolean)? = null,
        onBreakWarning: ((Break, Int, Int) -> Unit)? = null,
        onBreakAborted: ((Break) -> Unit)? = null,
        onBreakSkipped: ((Break, AdBreakSkipReason) -> Unit)? = null,
    ) {
        this.onBreakStart = onBreakStart
        this.onBreakApproaching = onBreakApproaching
        this.onBreakWarning = onBreakWarning
        this.onBreakAborted = onBreakAborted
        this.onBreakSkipped = onBreakSkipped
    }

    /** Runs one scheduling pass unless ticks are suspended or the event boundary check declines. */
    fun tick() {
        // The observer refreshes even on ticks that are suspended or declined.
        scheduleObserver?.refresh()
        if (ticksSuspended) return

        val check = eventBoundaryCheck
        // The boundary check receives the current time truncated to whole ms, or null when there
        // is none.
        if (check != null && !check(breakTiming.currentTime?.toLong())) return

        evaluateBreaks()
    }

    /** Suspends [tick] evaluation until [resumeTicks]. */
    fun suspendTicks() {
        ticksSuspended = true
    }

    fun resumeTicks() {
        ticksSuspended = false
    }

    /**
     * Skips the pending breaks that [selectBreaksPlayedBySsb] selects at the current media time,
     * reporting each through `onBreakSkipped`, and returns their ids. Without a current time,
     * nothing is skipped.
     */
    fun skipPendingBreaksDueBy(reason: AdBreakSkipReason): List<String> {
        // Only PENDING breaks with a resolvable start time are candidates; selectBreaksPlayedBySsb
        // chooses among them using the current time.
        val currentTimeMs = breakTiming.currentTime ?: return emptyList()
        val pending = trackedBreaks.values.filter { it.state == BreakState.PENDING }
        val startTimes = pending.mapNotNull { tb ->
            breakTiming.getBreakStartTime(tb.breakInfo)?.let { tb to it.toDouble() }
        }
        val dueIds = selectBreaksPlayedBySsb(
            startTimes.map { it.first.breakInfo.id to it.second },
            currentTimeMs,
        ).toSet()
        val due = startTimes.filter { it.first.breakInfo.id in dueIds }
        // Each selected break is marked SKIPPED with the given reason and reported before the ids
        // are returned.
        due.forEach { skipBreak(it.first, reason) }
        return due.map { it.first.breakInfo.id }
    }

    fun stop() {
        // Only start reporting stops; other callbacks and break tracking continue.
        onBreakStart = null
    }

    /** Marks the break as completed so the scheduler does not start it again. */
    fun completeBreak(breakId: String) {
        // Adding the id to skippedIds keeps later manifests from tracking the break again, and
        // removing it from returnedEarlyIds lets the set shrink.
        skippedIds.add(breakId)
        returnedEarlyIds.remove(breakId)
        val tb = trackedBreaks[breakId]
        if (tb != null) {
            // Only breaks with no break event on a scheduler without a cue tracker are kept for
            // rewind re-arm.
            if (tb.breakInfo.breakEvent == null && cueTracker == null) {
                missedBreaks[breakId] = tb.breakInfo // cue tracker breaks are not kept here
            }
            trackedBreaks.remove(breakId)
            approachingIds.remove(breakId)
            deferredIds.remove(breakId)
            warningTracker.remove(breakId)
        }
    }

    /** Records the post-break resume seek so it is not treated as a viewer seek. */
    fun notifyResumeSeek(targetSeconds: Double, breakEndSeconds: Double) {
        // Registered with the snapback guard and the rewind logic so the resulting position jump
        // is not taken as a viewer rewind.
        snapbackGuard.expectSeek(targetSeconds, clock.now(), true)
        rewindRearm.notifyResumeSeek(targetSeconds, breakEndSeconds)
    }

    /**
     * Pauses rewind detection while the content stream is reloaded; resets content-end
     * sampling and the snapback position.
     */
    fun setContentReloading(active: Boolean) {
        contentEndTracker.resetSample()
        snapbackGuard.resetPosition()
        contentReloading = active
        // Rewind re-arm stays paused while either a reload or a startup seek is in progress, since
        // the two flags are ORed.
        rewindRearm.setContentReloading(active || startupSeeking)
    }

    /**
     * Pauses rewind detection and break evaluation during the startup seek; resets content-end
     * sampling and the snapback position.
     */
    fun setStartupSeeking(active: Boolean) {
        contentEndTracker.resetSample()
        snapbackGuard.resetPosition()
        startupSeeking = active
        rewindRearm.setContentReloading(active || contentReloading)
    }

    fun notifyViewerSeek() {
        // Any pending resume-seek expectation is dropped first, so this seek is handled as the
        // viewer's.
        snapbackGuard.cancelResumeSeek()
        snapbackGuard.noteViewerSeek()
        rewindRearm.notifyViewerSeek()
    }

    /** The currently active break, or null. */
    fun getActiveBreak(): Break? = trackedBreaks.values
        .firstOrNull { it.state == BreakState.ACTIVE }
        ?.breakInfo

    /** Seconds until a pending break starts, or null when it's not tracked/pending. Rounded, never negative. */
    fun getSecondsUntilBreak(breakId: String): Int? {
        // Null for unknown or non-pending breaks, or when the current time or break start cannot
        // be resolved.
        val tb = trackedBreaks[breakId] ?: return null
        if (tb.state != BreakState.PENDING) return null
        val current = breakTiming.currentTime ?: return null
        val startMs = breakTiming.getBreakStartTime(tb.breakInfo) ?: return null
        // Example: a start 3400 ms ahead gives 3.4, which rounds to 3; a start 2000 ms behind
        // gives -2, which is returned as 0.
        val secondsUntil = jsRound((startMs - current) / 1000.0)
        return if (secondsUntil > 0) secondsUntil else 0
    }

    /**
     * The next pending break: smallest [getSecondsUntilBreak] in whole seconds, ties broken by
     * ascending break id.
     */
    fun getNextPendingBreak(): Pair<String, Int>? {
        // Goes through getSecondsUntilBreak, so only pending breaks with resolvable times take
        // part.
        val pending = trackedBreaks.keys
            .mapNotNull { id -> getSecondsUntilBreak(id)?.let { id to it } }
        // Example: ids "b" and "a" both 5 s away yield "a" to 5.
        return pending.minWithOrNull(compareBy({ it.second }, { it.first }))
    }

    /**
     * Evaluates breaks when a cue is presented; returns the id of the break that cue started,
     * or null.
     */
    fun notifyCuePresented(pts: Double): String? {
        // Only a PTS stream with a cue tracker and a finite pts can match a pending break.
        val breakId = if (cueTracker != null && breakTiming.timebase == Timebase.PTS && pts.isFinite()) {
            breakTiming.pendingBreakMatchingPts(pts, trackedBreaks.values)
        } else {
            null
        }
        if (breakId == null) return null
        val mediaTimeSec = player.currentTime
        // The cue triggers a full evaluation immediately rather than waiting for the next tick.
        evaluateBreaks()
        val tracked = trackedBreaks[breakId]
        // Reported only if that evaluation made the break ACTIVE, and only the first time per id,
        // because presentedCueIds.add is false on repeats.
        val shouldStart = tracked?.state == BreakState.ACTIVE && presentedCueIds.add(breakId)
        if (shouldStart) {
            diagnose?.invoke(
                "DA-ANVATO-CUE-ENTERED",
                "Break \"$breakId\" started from the presented cue (pts ${jsNumberToString(pts)}) rather than the scheduler tick.",
                mapOf("breakId" to breakId, "pts" to pts, "mediaTimeSec" to mediaTimeSec),
            )
            return breakId
        }

        return null
    }

    /**
     * Callback invoked once when a positive ad start delay has elapsed, or when a manifest
     * update clears it.
     */
    fun setOnAdStartDelayElapsed(callback: (() -> Unit)?) {
        onAdStartDelayElapsed = callback
    }

    /** Suspends break starts until [releaseBreakStarts], without touching accumulated play. */
    fun holdBreakStarts() {
        breakStartsHeld = true
    }

    /** Ends a [holdBreakStarts] hold and runs the evaluation that was suppressed. */
    fun releaseBreakStarts() {
        // Set only when a hold was actually in place, so a release without a hold does not
        // re-offer deferred breaks.
        resumingHeldStarts = breakStartsHeld
        breakStartsHeld = false
        try {
            evaluateBreaks()
        } finally {
            resumingHeldStarts = false
        }
    }

    /** Whether break starts are currently held or still within the ad start delay. */
    fun areBreakStartsHeld(): Boolean =
        breakStartsHeld || (adStartDelayMs > 0 && playedTimeTracker.playedMs < adStartDelayMs)

    val isAdStartDelayActive: Boolean
        get() = areBreakStartsHeld()

    /**
     * Enables or disables snapback on seek (media-time streams only), with the format selector
     * and playability check it uses.
     */
    fun setSnapbackOnSeek(
        enabled: Boolean,
        selectFormat: (Break) -> BreakFormat? = { selectVariantDetailed(it).selected?.format },
        canPlay: (Break) -> Boolean = { selectVariantDetailed(it).selected != null },
    ) {
        // All three are stored together; the guard uses the selectors for eligibility and start
        // contexts.
        snapbackOnSeekEnabled = enabled
        snapbackGuard.canPlay = canPlay
        snapbackGuard.selectFormat = selectFormat
    }

    /** Whether snapback applies to `brk`. */
    fun snapbackApplies(brk: Break): Boolean = snapbackGuard.applies(brk)

    /** No-op. */
    fun setOnSnapback(callback: ((SnapbackRequest) -> Unit)?) = Unit

    /** Plans a snapback for a viewer seek to `target` seconds; a returned request's break is re-queued. */
    fun planSeek(target: Double): SnapbackRequest? {
        // Records the seek, then plans against every known break including missed ones, so a break
        // passed earlier can be re-queued.
        snapbackGuard.noteSeek(target)
        val request = snapbackGuard.plan(target, collectAllBreaks(), snapbackEligibility(), clock.now())
        if (request != null) requeueForSnapback(request)
        return request
    }

    /** The player-settled hook: catches seeks not planned through [planSeek]. */
    fun notifySeeked() {
        // Same re-queue path as planSeek, using the player's settled position.
        val request = snapbackGuard.seeked(player.currentTime, collectAllBreaks(), snapbackEligibility(), clock.now())
        if (request != null) requeueForSnapback(request)
    }

    /**
     * Returns the scheduler to its constructed state: callbacks, tracking, delay lock and timers
     * are all cleared.
     */
    fun destroy() {
        snapbackGuard.reset()
        onBreakStart = null
        onBreakApproaching = null
        onBreakWarning = null
        onBreakAborted = null
        onBreakSkipped = null
        onAdStartDelayElapsed = null
        trackedBreaks.clear()
        returnedEarlyIds.clear()
        approachingIds.clear()
        deferredIds.clear()
        skippedIds.clear()
        missedBreaks.clear()
        warningTracker.clear()
        presentedCueIds.clear()
        cueTracker?.clear()
        lastSeekTime = null
        adStartDelayMs = 0.0
        adStartDelayLocked = false
        breakStartsHeld = false
        adStartDelayFired = false
        playedTimeTracker.reset()
        breakTiming.reset()
        rewindRearm.reset()
        seenEventIds.clear()
        lastEndTimeMs = null
        contentEndTracker.resetSample()
    }

    /**
     * One scheduling pass, in order: content-end check, played-time and delay bookkeeping,
     * snapback crossings, bookmark decisions, rewind re-arm, then one walk over the tracked
     * breaks.
     */
    private fun evaluateBreaks() {
        nextStartDeadlineMs = null
        preMarkerState.reset()
        contentEndTracker.check(
            lastEndTimeMs != null,
            !startupSeeking && !contentReloading && getActiveBreak() == null,
            trackedBreaks.values.any { it.state == BreakState.PENDING && it.breakInfo.postRollDelay != null },
            ::markPlaybackStart,
            ::markPlaybackEnd,
        )
        // Nothing else runs while the startup seek is in progress.
        if (startupSeeking) return
        val currentTimeMs = breakTiming.currentTime
        playedTimeTracker.track(currentTimeMs)
        // Fires the elapsed callback on the first pass where played time reaches a positive delay.
        if (adStartDelayMs > 0 && !(playedTimeTracker.playedMs < adStartDelayMs) && !adStartDelayFired) {
            adStartDelayFired = true
            onAdStartDelayElapsed?.invoke()
        }
        // Read once, so a start made later in this pass does not change gating for the breaks
        // after it.
        val startDelayActive = isAdStartDelayActive

        if (playedTimeTracker.playbackStarted) {
            snapbackGuard.bookmark.capture(player.currentTime, breakTiming.timebase)
        }

        val anyRenderingOrPending =
            startDelayActive || contentReloading || getActiveBreak() != null
        // A waiting or started crossing ends the pass so normal scheduling does not compete with
        // it.
        if (checkSnapbackCrossing()) return

        // Bookmark check: may skip or start breaks relative to the bookmarked position.
        val bookmarkDecision = snapbackGuard.bookmark.check(
            trackedBreaks.values, missedBreaks, player.currentTime, anyRenderingOrPending,
            BookmarkCallbacks(
                skip = { tb ->
                    scheduleObserver?.skipBookmark(tb.breakInfo)
                    skipBreak(tb, AdBreakSkipReason.LATE)
                },
                start = ::startBreak,
            ),
        )
        // A bookmark skip or start also ends the pass.
        if (bookmarkDecision) return

        // Record the earliest lastSeekTime AND detect backward seeks for rewind re-arm
        if (currentTimeMs != null) {
            // Example: samples of 30000 then 12000 leave 12000; a later 40000 keeps 12000.
            lastSeekTime = min(lastSeekTime ?: currentTimeMs, currentTimeMs)

            // Our own seeks never re-arm skipped breaks.
            if (!internalSeek) {
                // internalSeek comes from the latest crossing sample in this same pass.
                rewindRearm.rearmOnRewind(currentTimeMs)
            }
        }

        // Iterate a copy: starting a break can invoke callbacks that mutate `trackedBreaks`.
        for (tb in ArrayList(trackedBreaks.values)) {
            // A wallclock break that outlives its window by [escapeWindowMs] is aborted and the
            // viewer returns to content.
            if (tb.state == BreakState.ACTIVE && breakTiming.timebase == Timebase.WALLCLOCK && currentTimeMs != null) {
                val breakId = tb.breakInfo.id
                if (breakId !in returnedEarlyIds) {
                    val startTime = breakTiming.getBreakStartTime(tb.breakInfo)
                    // Duration in seconds converted to ms; a zero or negative duration never
                    // triggers the escape below.
                    val dur = tb.breakInfo.duration * 1000.0
                    if (startTime != null && dur > 0 &&
                        currentTimeMs > startTime + dur + escapeWindowMs
                    ) {
                        returnedEarlyIds.add(breakId)
                        diagnose?.invoke(
                            "DA-BREAK-WINDOW-ESCAPED",
                            "Active break outlived its wallclock window; returning to content",
                            mapOf(
                                "breakId" to breakId,
                                "overrunSec" to Math.round((currentTimeMs - startTime - dur) / 100.0) / 10.0,
                            ),
                        )
                        onBreakAborted?.invoke(tb.breakInfo)
                    }
                    // An active wallclock break not yet returned gets no further handling in this
                    // pass, whether or not it escaped.
                    continue
                }
            }
            if (tb.state == BreakState.ACTIVE && breakTiming.timebase == Timebase.PTS) {
                breakTiming.diagnoseAnvatoBreakEnd(tb.breakInfo)
            }

            if (tb.state != BreakState.PENDING) continue

            // Pre-roll breaks are timed by channel play, not by their start time.
            val preRollDelay = tb.breakInfo.preRollDelay
            if (preRollDelay != null) {
                // Pre-roll breaks start once `preRollDelay` seconds of playback have accumulated on the channel.
                if (!playedTimeTracker.playbackStarted) continue
                val preRollTimeMs = preRollDelay * 1000.0
                // Example: a 10 s pre-roll under a 15 s ad start delay gives 10000 < 15000, so it
                // is skipped.
                if (adStartDelayMs > 0.0 && preRollTimeMs < adStartDelayMs) {
                    // Falls inside the ad start delay: it can never play.
                    skipBreak(tb, AdBreakSkipReason.START_DELAY)
                    continue
                }
                val playedMs = playedTimeTracker.channelPlayedMs
                // Example: a 10 s pre-roll with 7600 ms played gives 2.4, which rounds to 2 and
                // falls in the approach window.
                val secondsUntil = jsRound((preRollTimeMs - playedMs) / 1000.0)
                warningTracker.check(tb.breakInfo, secondsUntil, breakWarnings.seconds, onBreakWarning)
                if (secondsUntil > 0 && secondsUntil <= approachWindowSec) notifyApproaching(tb.breakInfo)
                // Pre-rolls start with no elapsed time and their full duration remaining.
                if (playedMs >= preRollTimeMs && !startDelayActive) {
                    tb.state = BreakState.ACTIVE
                    startBreak(tb.breakInfo, BreakStartContext(tuneIn = false, elapsedSec = 0.0, remainingSec = tb.breakInfo.duration))
                }
                continue
            }
            // Post-roll breaks start `postRollDelay` seconds of clock time after content end.
            val postRollDelay = tb.breakInfo.postRollDelay
            if (postRollDelay != null) {
                // Before content end is marked, an approach is offered only when nothing else
                // would block the post-roll.
                val postRollUnblocked =
                    !startDelayActive && !contentReloading && getActiveBreak() == null
                if (lastEndTimeMs == null && postRollUnblocked &&
                    contentEndTracker.isPostRollApproaching(postRollDelay, approachWindowSec)
                ) {
                    notifyApproaching(tb.breakInfo)
                }
                val endMs = lastEndTimeMs
                if (endMs != null) {
                    val delayMs = postRollDelay * 1000.0
                    val sinceEndMs = (clock.now() - endMs).toDouble()
                    // Example: a 5 s delay with 2000 ms since end gives 3 s until start; the break
                    // starts once 5000 ms have passed.
                    val secondsUntil = jsRound((delayMs - sinceEndMs) / 1000.0)
                    if (secondsUntil > 0 && secondsUntil <= approachWindowSec) notifyApproaching(tb.breakInfo)
                    if (sinceEndMs >= delayMs && !startDelayActive) {
                        tb.state = BreakState.ACTIVE
                        startBreak(tb.breakInfo, BreakStartContext(tuneIn = false, elapsedSec = 0.0, remainingSec = tb.breakInfo.duration))
                    }
                }
                continue
            }
            if (currentTimeMs == null) continue
            if (startDelayActive) continue

            // With a cue tracker on PTS, every pending break is offered each pass regardless of
            // distance; vetoed ones are asked again on each call.
            if (cueTracker != null && breakTiming.timebase == Timebase.PTS) notifyApproaching(tb.breakInfo)

            val breakStartMs = breakTiming.getBreakStartTime(tb.breakInfo) ?: continue
            // Positive delta means the break start is behind the current time, negative means
            // ahead.
            val delta = currentTimeMs - breakStartMs
            val secondsUntilSigned = jsRound(-delta / 1000.0)
            // Deadline for a wallclock break starting within the next 250 ms.
            if (breakTiming.timebase == Timebase.WALLCLOCK && delta < 0 && -delta <= 250.0) {
                // Example: a break 180 ms ahead sets the deadline to 180, or keeps a smaller one
                // from an earlier break in this pass.
                nextStartDeadlineMs = min(nextStartDeadlineMs ?: Double.POSITIVE_INFINITY, -delta)
            }
            if (breakTiming.timebase != Timebase.PTS) {
                preMarkerState.offer(tb.breakInfo.id, breakStartMs, delta)
            }
            warningTracker.check(tb.breakInfo, secondsUntilSigned, breakWarnings.seconds, onBreakWarning)
            if (secondsUntilSigned in 1..approachWindowSec) {
                notifyApproaching(tb.breakInfo)
            }

            // Start once the break's time is reached (or a pre-marker lead is consumed),
            // unless it is more than [tuneInMaxLateMs] late.
            val reached = delta >= 0 || preMarkerState.consume(tb.breakInfo.id, delta)

            if (reached && delta <= tuneInMaxLateMs) {
                val clampedOffset = max(0.0, delta)
                // Example: delta 3000 ms on a 30 s break gives elapsed 3 s and 27000 ms remaining.
                val remainingMs = tb.breakInfo.duration * 1000.0 - clampedOffset

                val blocksSeekStart = snapbackGuard.blocksSeekStart(tb.breakInfo, breakTiming.timebase)
                // Nothing left to play, or the snapback guard forbids starting it here, makes the
                // break count as late.
                val blocked = remainingMs <= 0 || blocksSeekStart
                if (blocked) {
                    skipBreak(tb, AdBreakSkipReason.LATE)
                    // Recorded as missed only if the entry tracked under this id is still this
                    // object after the skip callback.
                    if (cueTracker == null && trackedBreaks[tb.breakInfo.id] === tb) {
                        missedBreaks[tb.breakInfo.id] = tb.breakInfo
                    }
                    // Ends the walk; any later breaks are evaluated on the next pass.
                    break
                }

                // A break before the earliest position seen (less [seekWindowMs]) was passed by a
                // seek; skip it unless tune-in can still play enough of it.
                val last = lastSeekTime
                // Example: earliest position 20000 ms, start 18500 ms, current 22000 ms: delta
                // 3500 allows a start, but 18500 < 19000 skips it unless tune-in is on with enough
                // remaining.
                if (last != null && breakStartMs < last - seekWindowMs &&
                    (!tuneInEnabled || remainingMs < minTuneInDurationMs)
                ) {
                    skipBreak(
                        tb,
                        if (remainingMs > 0 && tuneInEnabled) {
                            AdBreakSkipReason.INSUFFICIENT_REMAINING
                        } else {
                            AdBreakSkipReason.LATE
                        },
                    )
                    if (cueTracker == null && trackedBreaks[tb.breakInfo.id] === tb) {
                        missedBreaks[tb.breakInfo.id] = tb.breakInfo
                    }
                    break
                }

                // A break the host deferred before a hold is offered again when the hold is released.
                if (resumingHeldStarts && deferredIds.contains(tb.breakInfo.id)) {
                    notifyApproaching(tb.breakInfo)
                }
                // The state is ACTIVE before the host callback runs, so re-entrant calls see the
                // break as started.
                tb.state = BreakState.ACTIVE
                startBreak(tb.breakInfo, BreakStartContext(tuneIn = false, elapsedSec = clampedOffset / 1000.0, remainingSec = remainingMs / 1000.0))
                break
            } else if (delta > tuneInMaxLateMs) {
                // Already missed: tune in mid-break only if enabled and enough ad time is left.
                // Media-time breaks report no remaining time.
                val remainingMs = when {
                    // Example: wallclock start 0, duration 60 s, current 50000 ms leaves 10000 ms;
                    // a media-time break always gets 0 and so is skipped.
                    breakTiming.timebase == Timebase.MEDIATIME -> 0.0
                    else -> tb.breakInfo.duration * 1000.0 + breakStartMs - currentTimeMs
                }
                val tuneIn = tuneInEnabled && !snapbackGuard.blocksTuneIn(tb.breakInfo, breakTiming.timebase)
                // Tune-in needs remaining time both above zero and at least the configured
                // minimum; with a 15000 ms minimum, 10000 ms is too little.
                val canTuneIn = tuneIn && remainingMs >= minTuneInDurationMs && remainingMs > 0
                if (canTuneIn) {
                    tb.state = BreakState.ACTIVE
                    startBreak(
                        tb.breakInfo,
                        BreakStartContext(tuneIn = true, elapsedSec = delta / 1000.0, remainingSec = remainingMs / 1000.0),
                    )
                    break
                }
                // INSUFFICIENT_REMAINING when tune-in was possible but too little is left;
                // LATE when tune-in was not possible.
                skipBreak(
                    tb,
                    if (tuneIn && remainingMs > 0) AdBreakSkipReason.INSUFFICIENT_REMAINING
                    else AdBreakSkipReason.LATE,
                )
                // Unlike the branches above, this skip does not end the walk, so later breaks are
                // still examined in this pass.
                if (cueTracker == null && trackedBreaks[tb.breakInfo.id] === tb) {
                    missedBreaks[tb.breakInfo.id] = tb.breakInfo
                }
            }
        }
    }

    /**
     * Does nothing without a host callback; accepted breaks are asked only once, vetoed ones on
     * every call.
     */
    private fun notifyApproaching(brk: Break) {
        val callback = onBreakApproaching ?: return
        if (approachingIds.contains(brk.id)) return
        // A vetoed break is remembered as deferred and offered again later.
        if (callback(brk)) {
            approachingIds.add(brk.id)
            deferredIds.remove(brk.id)
        } else {
            deferredIds.add(brk.id)
        }
    }

    private fun startBreak(brk: Break, context: BreakStartContext) {
        // Marks the break played for snapback, then reports the start.
        snapbackGuard.markPlayed(brk.id)
        onBreakStart?.invoke(brk, context)
    }

    /** Every handled break, missed plus tracked — one keyed map. */
    private fun collectAllBreaks(): List<Break> = (
        missedBreaks + trackedBreaks.mapValues { it.value.breakInfo }
        ).values.toList()

    /**
     * Snapback only runs on media-time streams with the feature enabled; holds, delays, reloads
     * and startup seeks count as paused.
     */
    private fun snapbackEligibility() = SnapbackEligibility(
        enabled = snapbackOnSeekEnabled && breakTiming.timebase == Timebase.MEDIATIME,
        started = playedTimeTracker.playbackStarted,
        held = areBreakStartsHeld() || contentReloading || startupSeeking,
        active = getActiveBreak() != null,
    )

    /** Samples snapback and playback crossings; true when a crossing is waiting or started a break. */
    private fun checkSnapbackCrossing(): Boolean {
        val immediate = snapbackGuard.sample(
            player.currentTime, collectAllBreaks(), snapbackEligibility(),
            clock.now(),
        ) { requeueForSnapback(it) }
        val sample = playbackCrossingSample(
            immediate,
            PlaybackCrossingCheck(
                snapbackGuard, trackedBreaks.values.toList(), breakTiming.timebase,
                snapbackEligibility(), player.currentTime, clock.now(),
            ),
            { tb ->
                skipBreak(tb, AdBreakSkipReason.LATE)
                missedBreaks[tb.breakInfo.id] = tb.breakInfo
            },
        ) { requeueForSnapback(it) }
        // Stored for the rewind check later in the same pass.
        internalSeek = sample.internalSeek
        val ready = sample.ready
        if (ready != null) {
            // Start the crossed break the sample reports ready.
            trackedBreaks[ready.breakId]?.let {
                it.state = BreakState.ACTIVE
                startBreak(it.breakInfo, snapbackGuard.startContext(ready, it.breakInfo.duration))
            }
        }
        return sample.waiting || ready != null
    }

    private fun requeueForSnapback(request: SnapbackRequest) {
        // Looks in both missed and tracked breaks; an unknown id makes the request a no-op.
        val brk = collectAllBreaks().firstOrNull { it.id == request.breakId } ?: return
        skippedIds.remove(brk.id)
        // Replaces any existing entry with a fresh PENDING one and removes the id from skippedIds,
        // so manifest updates track it again.
        trackedBreaks[brk.id] = TrackedBreak(brk, BreakState.PENDING)
        // An approach the host accepted earlier, and the warnings already given, start over.
        approachingIds.remove(brk.id)
        warningTracker.remove(brk.id)
        notifyApproaching(brk) // fresh negotiation for the re-armed break
    }
}
