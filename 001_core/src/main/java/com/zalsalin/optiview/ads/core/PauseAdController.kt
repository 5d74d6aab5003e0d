/*
 * Turns content pause and resume events into showing and hiding at most one pause ad, and decides
 * whether content may resume while that ad is visible. onPause picks the next usable break from
 * the rotation and parks it in a pending slot. evaluateTimers, reached through onPause or tick,
 * shows the slot once its trigger delay elapses and later dismisses the ad when its duration runs
 * out. Adapter reports from onCreativeResolved and onCreativeEnded feed canResume, and
 * allowResumeIfReady announces readiness at most once per shown ad. All state lives in plain
 * mutable fields with no locking.
 */
package com.zalsalin.optiview.ads.core

/**
 * Pure-logic engine for pause ads. Framework-agnostic — adapters own rendering. The host only
 * drives content play/pause via [onPause]/[onResume]; the gating policy decides whether content
 * may actually resume.
 *
 * Pause ads never appear while an ad break is active ([setAdBreakActive]).
 */
@OptiViewInternalApi
class PauseAdController(
    private val clock: Clock = systemClock,
    private val debug: Boolean = false,
) {
    /**
     * Host callbacks stay null until setCallbacks and become null again after destroy; while null,
     * their events are dropped.
     */
    private var onShow: ((PauseAdResolution) -> Unit)? = null
    private var onHide: ((breakId: String) -> Unit)? = null
    private var onResumeAllowed: ((breakId: String) -> Unit)? = null
    private var diagnose: ((String, String, Map<String, Any?>?) -> Unit)? = null

    /**
     * Holds only breaks that pass isPauseBreak, in manifest order, and is replaced as a whole by
     * updateManifest.
     */
    private var pauseBreaks: List<Break> = emptyList()
    /**
     * Index of the next break to try. It moves past a shown break and never wraps, so once it
     * reaches the list size the rotation stays exhausted until reset.
     */
    private var rotationIndex = 0

    // Mutable pause state, read/written from the timer.
    private var active: PauseAdResolution? = null
    private var paused = false
    private var adBreakActive = false
    /**
     * Clock time of the pause, used as the origin for the pending slot's trigger delay.
     */
    private var pausedAtMs: Long? = null
    /**
     * Break chosen by onPause but not yet shown; it is cleared when shown or when the pause ends.
     */
    private var rotationSlot: PauseRotationSlot? = null
    /**
     * Non-null exactly while a pause ad is showing; isShowing and all gating checks key off it.
     */
    private var shownAtMs: Long? = null
    /**
     * Makes onResumeAllowed fire at most once per shown ad.
     */
    private var resumeAnnounced = false

    // Per-show gating facts reported by the adapter rendering layer.
    private var creativeEnded = false
    private var mediaType: String? = null
    private var creativeKindMissing = false // creative-resolved fired with kind=null

    // ── Wiring ──────────────────────────────────────────────────────────────────

    fun setCallbacks(
        onShow: ((PauseAdResolution) -> Unit)? = null,
        onHide: ((breakId: String) -> Unit)? = null,
        onResumeAllowed: ((breakId: String) -> Unit)? = null,
        diagnose: ((code: String, message: String, detail: Map<String, Any?>?) -> Unit)? = null,
    ) {
        // Every call replaces all four, so a callback left out is cleared rather than kept.
        this.onShow = onShow
        this.onHide = onHide
        this.onResumeAllowed = onResumeAllowed
        this.diagnose = diagnose
    }

    fun updateManifest(manifest: BreakManifest) {
        // Only the break list changes; rotationIndex, a showing ad and the pending slot are
        // untouched, so a shorter list can leave the index at or past its end.
        pauseBreaks = manifest.breaks.filter(Break::isPauseBreak)
    }

    // ── Content pause / resume ──────────────────────────────────────────────────

    /** Content has paused (user action). Picks the next rotation ad; suppressed while an ad break plays. */
    fun onPause() {
        // A repeated pause, or any pause during an ad break, is ignored entirely, timestamp
        // included.
        if (paused || adBreakActive) return
        paused = true
        pausedAtMs = clock.now()

        // Walk the rotation from the current index to the first break with a usable asset.
        val size = pauseBreaks.size
        // Example: with three breaks, rotationIndex 1 and no asset on break 1, the index moves
        // from 1 to 2 and break 2 becomes the slot.
        var index = rotationIndex
        val slot: PauseRotationSlot?
        while (true) {
            if (index >= size) {
                // Clamps the index to the list size, so later pauses land straight in this branch.
                rotationIndex = maxOf(rotationIndex, size)
                // An empty rotation stays silent; only a non-empty, used-up rotation reports
                // exhaustion.
                if (size > 0) {
                    diagnose?.invoke(PauseAdDiagnostics.ROTATION_EXHAUSTED, "Pause ad rotation exhausted; nothing shown.", null)
                }
                slot = null
                break
            }
            // Skipping a break does not advance rotationIndex, so it is walked again on the next
            // pause unless a later break gets shown.
            val resolution = resolveBreak(pauseBreaks[index])
            if (resolution != null) {
                slot = PauseRotationSlot(index, resolution)
                break
            }
            index++
        }

        rotationSlot = slot
        log("content paused")
        // A slot with no delay shows right away; a positive delay waits for tick.
        evaluateTimers()
    }

    /** A host-authored ad break started/ended. An active break drops the paused state and hides pause ads. */
    fun setAdBreakActive(active: Boolean) {
        adBreakActive = active
        // Ending a break only clears the flag; a pause dropped by the break is not restored and
        // needs a new onPause.
        if (!active) return
        paused = false
        pausedAtMs = null
        rotationSlot = null
        hideResolution("break")
    }

    /**
     * Content resume requested. While a pause ad is showing, resume is allowed only once its
     * gating conditions are satisfied; otherwise the ad is kept and `false` is returned (content
     * stays paused). Clears pause state and hides the ad when it allows the resume.
     */
    fun onResume(): Boolean {
        val shownAt = shownAtMs
        // Neither paused nor showing, so there is nothing to gate.
        if (!paused && shownAt == null) return true

        val current = active
        // A slot still waiting out its delay skips gating, so resuming then cancels the slot
        // without showing it or advancing the rotation.
        if (shownAt != null && current != null) {
            if (!canResume()) {
                val elapsedMs = clock.now() - shownAt
                diagnose?.invoke(
                    PauseAdDiagnostics.RESUME_BLOCKED,
                    """Pause ad "${current.breakInfo.id}" must still be watched; content stays paused.""",
                    mapOf(
                        "breakId" to current.breakInfo.id,
                        "elapsedSec" to elapsedMs / 1_000.0,
                        "skipOffset" to current.breakInfo.controls?.skipOffset,
                    )
                )
                return false // blocked: ad keeps showing
            }
        }

        // Also reached once a showing ad passes gating; hideResolution then fires onHide.
        paused = false
        pausedAtMs = null
        rotationSlot = null
        hideResolution("resume")
        return true
    }

    /** Advance timers: fires an elapsed delay-triggered rotation break or a duration dismiss. */
    fun tick() = evaluateTimers()

    fun isShowing(): Boolean = shownAtMs != null

    /** Adapter reports the creative and its resolved media kind (e.g. "video"), or null if unknown. */
    fun onCreativeResolved(breakId: String, kind: String?) {
        val current = active ?: return
        // Reports for another break, or arriving after the ad is gone, are ignored so they cannot
        // affect the next ad.
        if (shownAtMs == null || current.breakInfo.id != breakId) return
        this.mediaType = kind
        // A null kind sets creativeKindMissing, which makes canResume true at once.
        this.creativeKindMissing = kind == null
        allowResumeIfReady()
    }

    /** Adapter reports the creative finished. A video reaching its end frees resume. */
    fun onCreativeEnded(breakId: String) {
        val current = active ?: return
        if (shownAtMs == null || current.breakInfo.id != breakId) return
        // The end matters to canResume only for VAST with an unknown kind, or a video without a
        // skip offset.
        creativeEnded = true
        allowResumeIfReady()
    }

    /** Whether content may resume now; always true when no pause ad is showing. */
    fun canResume(): Boolean {
        val shownAt = shownAtMs
        val current = active
        if (shownAt == null || current == null) return true
        val elapsedMs = clock.now() - shownAt
        val skipOffset = current.breakInfo.controls?.skipOffset
        // Checks run in priority order. Example: a static image with skipOffset 5 and duration 10,
        // shown 6 s ago, passes the skip check because 6000 >= 5000, even though its duration has
        // not elapsed. A duration of zero or less sets no time limit.
        val duration = current.breakInfo.duration

        // Creative reported without a media kind: nothing to gate on.
        if (creativeKindMissing) return true

        // VAST creative whose kind is still unknown: wait for it to end.
        if (current.source == "vast" && mediaType == null) return creativeEnded

        // A skip offset gates resume on elapsed time alone.
        if (skipOffset != null) return elapsedMs >= skipOffset * 1_000.0

        // A video creative must reach its end.
        if (mediaType == "video") return creativeEnded

        // Otherwise stay open until the configured duration elapses.
        return duration <= 0 || elapsedMs >= duration * 1_000.0
    }

    // ── Internals ───────────────────────────────────────────────────────────────

    private fun allowResumeIfReady() {
        val current = active ?: return
        if (resumeAnnounced) return
        if (!canResume()) return
        // Set before any callback runs, so a re-entrant call from onResumeAllowed cannot announce
        // twice.
        resumeAnnounced = true
        val breakId = current.breakInfo.id
        log("pause ad \"$breakId\" may be resumed")
        diagnose?.invoke(
            PauseAdDiagnostics.RESUME_ALLOWED,
            """Pause ad "$breakId" may be resumed.""",
            mapOf("breakId" to breakId)
        )
        onResumeAllowed?.invoke(breakId)
    }

    private fun evaluateTimers() {
        // Active pause ad: elapsed duration ⇒ dismiss; otherwise re-check gating.
        val shownAt = shownAtMs
        val current = active
        if (shownAt != null && current != null) {
            val duration = current.breakInfo.duration
            // Example: duration 10, shown at 1000 ms; a tick at 11000 ms dismisses it. paused
            // stays true afterwards, so no new ad appears until onResume and another onPause.
            if (duration > 0 && clock.now() - shownAt >= duration * 1_000.0) {
                hideResolution("duration")
                return
            }
            // Time-gated cases (skip offset or duration) become resumable only here, as ticks move
            // the clock forward.
            allowResumeIfReady()
            return
        }
        // Paused, nothing showing: fire the pending rotation break once its trigger delay elapses.
        val pausedAt = pausedAtMs
        val slot = rotationSlot
        if (!paused || pausedAt == null || slot == null) return
        // A start that is not an EventTrigger, or that has no delay, counts as zero delay.
        val trigger = slot.resolution.breakInfo.start as? EventTrigger
        val delay = trigger?.delay ?: 0.0
        // Example: a delay of 2.5 shows the ad once 2500 ms have passed since the pause.
        if (clock.now() - pausedAt >= delay * 1_000.0) {
            rotationSlot = null
            // The rotation advances only when a break is actually shown.
            rotationIndex = slot.index + 1
            showResolution(slot.resolution)
        }
    }

    private fun resolveBreak(breakInfo: Break): PauseAdResolution? {
        // Only the first asset of the first variant is considered.
        val asset = breakInfo.variants.firstOrNull()?.assets?.firstOrNull()
        val kind = asset?.let { it.resolveMedia().kind }
        if (asset == null || kind == null) {
            // No image or video asset: skip with a diagnostic.
            diagnose?.invoke(
                PauseAdDiagnostics.NO_ASSET,
                """Pause break "${breakInfo.id}" has no image or video asset; skipping.""",
                mapOf("breakId" to breakInfo.id)
            )
            return null
        }
        // Any asset type other than "vast" is treated as static.
        val source = if (asset.type == "vast") "vast" else "static"
        return PauseAdResolution(breakInfo, asset, source, kind.value)
    }

    private fun showResolution(resolution: PauseAdResolution) {
        // Static pause ads report mediaType up front; VAST determines it from the parsed creative.
        mediaType = if (resolution.source == "static") {
            resolution.mediaType
        } else {
            null
        }
        creativeKindMissing = false

        active = resolution
        // Set before onShow, so the callback sees isShowing true and adapter reports made during
        // it are accepted.
        shownAtMs = clock.now()
        resumeAnnounced = false
        creativeEnded = false
        log("showing pause ad \"${resolution.breakInfo.id}\" (${resolution.source}, ${resolution.mediaType})")
        diagnose?.invoke(
            PauseAdDiagnostics.SHOWN,
            """Pause ad "${resolution.breakInfo.id}" shown.""",
            mapOf(
                "breakId" to resolution.breakInfo.id,
                "source" to resolution.source,
                "mediaType" to resolution.mediaType,
                "skipOffset" to resolution.breakInfo.controls?.skipOffset,
            )
        )
        onShow?.invoke(resolution)
        // An ad that can be resumed right away, such as one with skipOffset 0, is announced
        // immediately.
        allowResumeIfReady()
    }

    private fun hideResolution(reason: String) {
        // No-op when nothing is showing, so callers need no guard; paused and slot state are left
        // to the callers.
        if (shownAtMs == null) return
        val breakId = active?.breakInfo?.id ?: ""
        shownAtMs = null
        active = null
        resumeAnnounced = false
        creativeEnded = false
        log("hiding pause ad \"$breakId\" ($reason)")
        diagnose?.invoke(
            PauseAdDiagnostics.DISMISSED,
            """Pause ad "$breakId" dismissed ($reason).""",
            mapOf("breakId" to breakId, "reason" to reason)
        )
        onHide?.invoke(breakId)
    }

    /** Back to a clean state. */
    fun reset() {
        // Callbacks are kept, so the engine can take a new manifest after reset.
        pauseBreaks = emptyList()
        rotationIndex = 0
        active = null
        paused = false
        adBreakActive = false
        pausedAtMs = null
        rotationSlot = null
        shownAtMs = null
        resumeAnnounced = false
        creativeEnded = false
    }

    /** Release all state and drop callbacks so a torn-down engine retains nothing. */
    fun destroy() {
        reset()
        onShow = null
        onHide = null
        onResumeAllowed = null
        diagnose = null
    }

    private fun log(message: String) {
        // Output goes to standard out and only in debug mode.
        if (debug) println("[PauseAdController] $message")
    }
}

/** The pause break chosen for the current pause: its rotation [index] and [resolution]. */
private class PauseRotationSlot(val index: Int, val resolution: PauseAdResolution)
