/*
 * Detects viewer jumps in VOD playback and, when a jump crosses an unplayed snapback break, builds
 * a SnapbackRequest that sends playback back to that break's start. seeked and sample both feed
 * plan. plan records the jump's origin and target, filters and orders the crossed breaks, and
 * keeps the chosen request in pendingRequest. The next sample hands that request out unless
 * eligibility is held. planTarget with planDeadline, and internalTarget with internalDeadline,
 * make positions near a seek the guard caused count as its own for a short window. reset also
 * forgets played and skipped breaks, while resetPosition keeps them.
 */
package com.zalsalin.optiview.ads.core

import kotlin.math.abs

/**
 * Stateful VOD snapback coordinator.
 *
 * Seek, arrival, eligibility, and playback transitions converge here.
 */
class SnapbackGuard(
  private val diagnose: ((String, String, Map<String, Any?>) -> Unit)? = null,
) {
  /**
   * The lambda given to the bookmark writes lastPosition, so it can set the origin of the next
   * jump.
   */
  internal val bookmark = BookmarkStart(diagnose) { lastPosition = it }
  /**
   * Replaceable hooks: plan checks canPlay through isPlayable, and beginPlayback uses
   * selectFormat.
   */
  var canPlay: (Break) -> Boolean = { selectVariantDetailed(it).selected != null }
  var selectFormat: (Break) -> BreakFormat? = { selectVariantDetailed(it).selected?.format }

  val playedIds: MutableSet<String> = linkedSetOf()
  val skippedStarts: MutableMap<String, Double> = linkedMapOf()

  /**
   * The same set object as playedIds, exposed read-only, so it reflects later additions.
   */
  val played: Set<String> get() = playedIds

  var playbackContext: Pair<String, BreakStartContext>? = null

  fun reset() {
    bookmark.reset()
    playedIds.clear()
    skippedStarts.clear()
    resetPosition()
  }

  fun resetPosition() {
    lastPosition = null
    observedPosition = null
    pendingSeek = null
    seekArrival = null
    planTarget = null
    sampledStarts = emptyMap()
    previousStarts = emptyMap()
    playbackFrom = null
    resumeSeekPending = false
    playbackContext = null
    pendingRequest = null
    viewerSeeking = false
    internalTarget = null
  }

  /**
   * Origin for jump detection. sample sets it to every started finite position, and plan moves it
   * to the target, or to null when eligibility has not started.
   */
  var lastPosition: Double? = null

  var observedPosition: Double? = null

  var pendingSeek: Double? = null

  var seekArrival: Double? = null

  var viewerSeeking = false

  fun plan(
    target: Double,
    breaks: List<Break>,
    eligibility: SnapbackEligibility,
    now: Long,
  ): SnapbackRequest? {
    playbackContext = null
    val from = lastPosition
    planTarget = target.takeIf(Double::isFinite)
    planDeadline = now + INTERNAL_TIMEOUT_MS
    resumeSeekPending = false
    internalTarget = null
    // Updated before any early return, so the next sample measures from the target rather than the
    // old origin.
    lastPosition = if (eligibility.started) target else null
    val reason = eligibility.reason(from)
    // Any finite change of position passes here. A backward jump yields no crossing, because
    // isCandidate needs from < start <= target.
    val forward = target.isFinite() && from != null && from != target
    if (reason != null || !forward) {
      if (reason != null && eligibility.enabled) {
        diagnose?.invoke(
          "DA-SNAPBACK-NOT-APPLIED",
          "Seek did not apply VOD snapback",
          mapOf("reason" to reason),
        )
      }
      return null
    }
    skippedStarts.clear()
    // An empty played set is passed so that already-played breaks stay in crossed, letting
    // diagnosePlayed report them. The result is sorted by start, then id.
    val crossed =
      breaks
        .filter { brk ->
          isCandidate(brk, from!!, target, emptySet()) &&
            bookmark.eligible(brk, from) &&
            appliesOrReport(brk, diagnose)
        }
        .sortedWith(compareBy<Break>({ (it.start as Number).toDouble() }, { it.id }))
        .let { selectCrossed(it, breaks, from!!, target) }
    // firstOrNull stops at the first playable break, so only unplayable breaks earlier than it are
    // reported.
    val selected = crossed.filterNot { it.id in played }.firstOrNull { isPlayable(it, canPlay, diagnose) }
    if (selected == null) {
      diagnosePlayed(crossed, played, diagnose)
      return null
    }
    skippedStarts.remove(selected.id)
    val start = (selected.start as Number).toDouble()
    val resumePosition = playbackResume(selected, target, from)
    val request = SnapbackRequest(selected.id, start, resumePosition)
    // Kept so that the next sample can deliver it if correct has not been called.
    pendingRequest = request
    diagnose?.invoke(
      "DA-SNAPBACK-APPLIED",
      "Viewer seek corrected to an unplayed VOD break",
      buildMap {
        put("breakId", selected.id)
        put("target", start)
        resumePosition?.let { put("resumePosition", it) }
      },
    )
    return request
  }

  fun beginPlayback(brk: Break, position: Double, correct: (SnapbackRequest) -> Unit): SnapbackSample? {
    val context = playbackCrossingContext(brk, position, selectFormat(brk), seekArrival)
    playbackContext = brk.id to context
    // correct runs synchronously, before the sample is returned.
    val request = SnapbackRequest(brk.id, (brk.start as Number).toDouble(), context.snapback?.resumePosition)
    correct(request)
    return SnapbackSample(ready = request)
  }

  fun seeked(position: Double, breaks: List<Break>, eligibility: SnapbackEligibility, now: Long): SnapbackRequest? {
    // resumeSeekPending is cleared only by a seek that is not taken as a stale resume seek.
    val ignore = isStaleResumeSeeked(position, now, 0.5)
    if (!ignore) resumeSeekPending = false
    if (ignore || isWithinInternalTarget(position, now)) return null
    val expected = planTarget
    planTarget = null
    // A seek landing within 0.5 of the planned target before the deadline is the plan's own. For
    // example, with target 120 planned at 1000, 120.4 at 2500 is ignored, but at 3100 it is
    // planned again. planTarget is consumed either way.
    if (expected != null && now <= planDeadline && abs(position - expected) <= 0.5) return null
    noteSeek(position)
    return plan(position, breaks, eligibility, now)
  }

  fun sample(
    position: Double,
    breaks: List<Break>,
    eligibility: SnapbackEligibility,
    now: Long,
    correct: (SnapbackRequest) -> Unit,
  ): SnapbackSample {
    playbackFrom = null
    // Returns before lastPosition is touched, so the origin survives gaps in playback.
    if (!position.isFinite() || !eligibility.started) return SnapbackSample()
    if (ignoreResumeSample(position, now, 0.5)) return SnapbackSample(internalSeek = true)
    // A pending request is consumed once and delivered only if its break is still listed and
    // eligibility is not held; otherwise it is dropped.
    pendingRequest?.let { request ->
      pendingRequest = null
      if (breaks.any { it.id == request.breakId } && !eligibility.held) {
        return SnapbackSample(internalSeek = true, ready = request)
      }
    }
    sampleArrival(position, breaks, now, isWithinInternalTarget(position, now))
    val internalSeek = isWithinInternalTarget(position, now)
    val previous = lastPosition
    // A move of more than 2.0 from the last position counts as a jump. From 100, a sample at 101.5
    // is playback, while 130 is planned.
    val request =
      previous
        ?.takeIf { !internalSeek && abs(position - it) > 2.0 }
        ?.let { plan(position, breaks, eligibility, now) }
    lastPosition = position
    if (request == null) return SnapbackSample(internalSeek = internalSeek)
    // Cleared because correct is called here, so the same request is not handed out again on the
    // next sample.
    pendingRequest = null
    correct(request)
    return SnapbackSample(internalSeek = true, ready = request)
  }

  private var planTarget: Double? = null
  private var planDeadline = 0L
  var sampledStarts: Map<String, Double> = emptyMap()
  var previousStarts: Map<String, Double> = emptyMap()
  var observedAt = 0L
  var playbackFrom: Double? = null
  var resumeSeekPending = false
  var internalTarget: Double? = null
  var internalDeadline = 0L
  var resumeStalePosition: Double? = null
  private var pendingRequest: SnapbackRequest? = null

  // True while the position matches the pending internal seek target; clears it otherwise.
  private fun isWithinInternalTarget(position: Double, now: Long): Boolean {
    val internal = internalTarget ?: return false
    // With internal 60.0, position 60.4 matches. Position 60.6, or any position after the
    // deadline, drops the target for good.
    val matched = now <= internalDeadline && abs(position - internal) <= 0.5
    if (!matched) internalTarget = null
    return matched
  }
}
