/*
 * Tracks the resume seek a SnapbackGuard issues after a snapback, using its shared
 * resumeSeekPending, internalTarget, internalDeadline and resumeStalePosition state. Position
 * reports keep the seek pending until one lands within tolerance of the target or the deadline
 * passes. Positions seen in the meantime are remembered, so that a later seeked report at such a
 * position can be recognised as stale.
 */
package com.zalsalin.optiview.ads.core

import kotlin.math.abs

/** Cancel a pending resume seek and clear its target. */
internal fun SnapbackGuard.cancelResumeSeek() {
  if (!resumeSeekPending) return
  resumeSeekPending = false
  // With no target, pendingResumeSample returns false until a new target is set.
  internalTarget = null
}

/**
 * True when there is a [target], the [deadline] has not passed and [position]
 * is still farther than [tolerance] from the target.
 */
internal fun pendingResumeSample(
  target: Double?,
  deadline: Long,
  position: Double,
  now: Long,
  tolerance: Double,
): Boolean = target != null && now <= deadline && abs(position - target) > tolerance

/**
 * Re-check a pending resume seek against a position report and remember the
 * position while the seek is still pending. Returns whether it is still pending.
 */
internal fun SnapbackGuard.ignoreResumeSample(
  position: Double,
  now: Long,
  tolerance: Double,
): Boolean {
  if (!resumeSeekPending) return false
  // A report within tolerance of the target, or one after the deadline, ends the seek and leaves
  // the flag false; with target 30.0 and tolerance 0.5, a report at 12.0 keeps the seek pending
  // and one at 29.8 ends it.
  resumeSeekPending = pendingResumeSample(internalTarget, internalDeadline, position, now, tolerance)
  if (resumeSeekPending) {
    resumeStalePosition = position
  }
  return resumeSeekPending
}

/**
 * True when a seeked report lands at the remembered stale position while the
 * resume seek has not yet reached its target.
 */
internal fun SnapbackGuard.isStaleResumeSeeked(
  position: Double,
  now: Long,
  tolerance: Double,
): Boolean {
  val stalePosition = resumeStalePosition ?: return false
  if (
    !resumeSeekPending ||
    !pendingResumeSample(internalTarget, internalDeadline, position, now, tolerance)
  ) {
    return false
  }
  return abs(position - stalePosition) <= tolerance
}
