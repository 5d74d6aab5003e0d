/*
 * Computes where to seek in a live stream so the playhead stays a set number of target durations
 * behind the seekable end. It returns null when no move is needed or the inputs are unusable.
 */
package com.zalsalin.optiview.ads.core

import kotlin.math.max

@OptiViewInternalApi
public fun resolveLiveStartPushback(
  position: Double,
  seekableStart: Double,
  seekableEnd: Double,
  targetDuration: Double,
  minimumDistanceTargetDurations: Double = 5.0,
): Double? {
  val requiredDistance = targetDuration * minimumDistanceTargetDurations
  if (!listOf(
      position,
      seekableStart,
      seekableEnd,
      targetDuration,
      minimumDistanceTargetDurations,
      requiredDistance,
    ).all { it.isFinite() }
  ) {
    return null
  }
  if (targetDuration <= 0.0 || minimumDistanceTargetDurations <= 0.0) return null
  // Reject nonsensical ranges and implausible liveness values (>24h behind edge)
  if (seekableEnd <= seekableStart || seekableEnd - position >= 24 * 60 * 60) return null
  val distanceToEdge = seekableEnd - position
  if (distanceToEdge >= requiredDistance) return null
  // Example: a targetDuration of 6 requires 30 s, so an end of 100 and a position of 90 give
  // max(0, 70) = 70, which is returned because it lies behind 90.
  val targetPosition = max(seekableStart, seekableEnd - requiredDistance)
  return targetPosition.takeIf { it < position }
}
