/*
 * Pure helpers for switching to an SSB stream: building its URL from layered asset parameters and
 * macros, choosing the restore position, and listing pending breaks the stream has already passed.
 */
package com.zalsalin.optiview.ads.core

/*
 * Pure decisions backing SSB stream switching.
 *
 * Every function here takes plain inputs and returns a result, with no
 * player or clock access.
 */

/**
 * Build the SSB stream URL from [GamSsbConfiguration.uri] with the resolved
 * asset parameters, after applying [macros], appended to its query.
 */
@OptiViewInternalApi
public fun buildSsbStreamUrl(
  ssb: GamSsbConfiguration,
  manifest: Map<String, String>?,
  session: Map<String, String>?,
  runtime: Map<String, String>?,
  macros: Map<String, () -> AssetParameterMacroValue?>,
): String {
  // The arguments go in as session, runtime and manifest, with null in the fourth slot, which is a
  // different order from the static asset builder.
  val resolved = resolveAssetParameters(session, runtime, manifest, null)
  val applied = applyAssetParameterMacros(resolved, macros)
  return appendQueryParameters(ssb.uri, applied.params)
}

/**
 * Resolve the playhead the SSB stream restores to.
 *
 * A live stream has no position (null); otherwise [recordedPosition] is
 * clamped between 0 and [duration], when known.
 */
@OptiViewInternalApi
public fun resolveSsbRestorePosition(
  live: Boolean,
  recordedPosition: Double,
  duration: Double?,
): Double? {
  if (live) return null
  // Without a duration the ceiling is the recorded position itself, so only negative positions
  // change: recorded 120 with duration 90 gives 90, and recorded -3 with no duration gives 0.
  val ceiling = duration ?: recordedPosition
  return maxOf(0.0, minOf(recordedPosition, ceiling))
}

/**
 * Select the ids of the [pending] breaks whose scheduled start is at or before
 * [schedulerNow].
 */
@OptiViewInternalApi
public fun selectBreaksPlayedBySsb(
  pending: List<Pair<String, Double>>,
  schedulerNow: Double,
): List<String> = pending.filter { it.second <= schedulerNow }.map { it.first }
