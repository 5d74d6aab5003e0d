/*
 * Holds the rules SnapbackGuard uses to decide which breaks a jump crosses, whether they can play,
 * and whether a media-time break blocks a seek or tune-in start. The extension functions read the
 * guard's played and skipped sets and seekArrival, and only noteSeek writes guard state.
 * Diagnostics go through the optional diagnose callback.
 */
@file:JvmName("SnapbackGuardKt")

package com.zalsalin.optiview.ads.core

import kotlin.math.abs

// How long after a plan a seek to the planned target is still taken as its own.
internal const val INTERNAL_TIMEOUT_MS = 2000L

// The position a pausing break's crossing seek must restore.
internal fun resumePosition(format: BreakFormat?, from: Double, start: Double, target: Double) =
  target.takeIf { pausesContent(format) && from < start && target >= start }

/**
 * A skipped break always blocks here. A played break blocks only once seekArrival is at or past
 * its start, so a start of 30 with arrival 45 blocks, and a null arrival does not.
 */
internal fun SnapbackGuard.blocksSeekStart(brk: Break, timebase: Timebase) =
  timebase == Timebase.MEDIATIME &&
    (isSkipped(brk.id) ||
      (blocksWatchedTuneIn(brk, timebase) &&
        seekArrival.let { it != null && it >= (brk.start as Number).toDouble() }))

// Records a viewer-driven jump.
internal fun SnapbackGuard.noteSeek(target: Double) {
  // A non-finite target leaves the previous pendingSeek in place.
  if (target.isFinite()) pendingSeek = target
}

internal fun SnapbackGuard.isSkipped(id: String) = skippedStarts.containsKey(id)

// A skipped break stays blocked after playback too.
internal fun SnapbackGuard.blocksTuneIn(brk: Break, timebase: Timebase) =
  (timebase == Timebase.MEDIATIME && isSkipped(brk.id)) ||
    blocksWatchedTuneIn(brk, timebase)

// A played, snapback-applicable media-time break.
internal fun SnapbackGuard.blocksWatchedTuneIn(brk: Break, timebase: Timebase) =
  timebase == Timebase.MEDIATIME &&
    brk.start is Number &&
    applies(brk) &&
    brk.id in played

// A finite-start snapback break without an event that the jump from -> target crosses.
internal fun isCandidate(brk: Break, from: Double, target: Double, played: Set<String>): Boolean {
  // A missing or non-number start rejects the break, as do NaN and infinite starts. Start 30 is
  // crossed from 10 to 30, but not from 30 onward.
  val start = (brk.start as? Number)?.toDouble() ?: return false
  return start.isFinite() &&
    brk.getBreakEvent() == null &&
    brk.controls?.snapback == true &&
    brk.id !in played &&
    from < start &&
    target >= start
}

internal fun isPlayable(
  brk: Break,
  canPlay: (Break) -> Boolean,
  diagnose: ((String, String, Map<String, Any?>) -> Unit)?,
): Boolean {
  val playable = canPlay(brk)
  if (!playable) {
    diagnose?.invoke(
      "DA-SNAPBACK-NOT-APPLIED",
      "Seek crossed an unplayable snapback break",
      mapOf("breakId" to brk.id, "reason" to "no-playable-variant"),
    )
  }
  return playable
}

// Reports the earliest crossed break when every crossed break was already played.
internal fun diagnosePlayed(
  breaks: List<Break>,
  played: Set<String>,
  diagnose: ((String, String, Map<String, Any?>) -> Unit)?,
) {
  // An empty list passes all(), but minWithOrNull then returns null, so nothing is reported.
  if (!breaks.all { it.id in played }) return
  breaks.minWithOrNull(compareBy<Break>({ (it.start as Number).toDouble() }, { it.id }))?.let { brk ->
    diagnose?.invoke(
      "DA-SNAPBACK-NOT-APPLIED",
      "Seek did not apply VOD snapback",
      mapOf("reason" to "already-played", "breakId" to brk.id),
    )
  }
}

/**
 * With last 100, position 110 and origin 110.3, this is false, because the position is within 0.5
 * of origin.
 */
internal fun newViewerPosition(position: Double, lastPosition: Double?, origin: Double) =
  lastPosition != null && abs(position - lastPosition) > 2.0 && abs(position - origin) > 0.5
