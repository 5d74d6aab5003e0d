/*
 * Chooses which break a seek snapback targets: the ordered breaks whose start lies in (from,
 * target] are crossed, and only the last of them is returned, while every crossed break in breaks
 * is recorded in skippedStarts.
 */
package com.zalsalin.optiview.ads.core

/**
 * Pick the last break in [ordered] that a seek from [from] to [target] crossed
 * and record every crossed break in [breaks] as skipped; a chosen break that was
 * already played is not kept as skipped. Returns [ordered] when none was crossed.
 */
internal fun SnapbackGuard.selectCrossed(
  ordered: List<Break>,
  breaks: List<Break>,
  from: Double,
  target: Double,
): List<Break> {
  val crossed = ordered.filter { from < (it.start as Number).toDouble() && target >= (it.start as Number).toDouble() }
  // With from 10, target 95 and starts at 30 and 90, both breaks are crossed and 90 is chosen; a
  // start of exactly 95 would also count.
  val chosen = crossed.lastOrNull() ?: return ordered
  for (skipped in breaks) {
    val start = (skipped.start as? Number)?.toDouble()
    if (start != null && from < start && target >= start) skippedStarts[skipped.id] = start
  }
  if (chosen.id in played) skippedStarts.remove(chosen.id)
  return listOf(chosen)
}
