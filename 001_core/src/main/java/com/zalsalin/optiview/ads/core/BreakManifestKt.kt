/*
 * Extension helpers that read how a break is triggered. getBreakEvent maps a "pre" position to
 * START and an EventTrigger start to its event name, and the pause, pre-roll and post-roll checks
 * build on it. Delay getters return null when the break is not of their kind, and 0.0 when it is
 * but gives no delay.
 */
@file:JvmName("BreakManifestKt")

package com.zalsalin.optiview.ads.core

/** Synthesize the Android [DeviceProfile]. */
fun androidDeviceProfile(deviceType: DeviceType, osVersion: String): DeviceProfile =
  DeviceProfile(deviceType.value, "android", "android", osVersion)

/** true when a break start is an [EventTrigger]. */
val Any?.isEventTrigger: Boolean get() = this is EventTrigger

/** The event a break is triggered by. */
fun Break.getBreakEvent(): String? {
  // A "pre" position wins over the start trigger, so such a break reports START even when start is
  // an EventTrigger for another event.
  if (position == "pre") return BreakEvent.START.value  // position "pre" ⇒ START
  val start = start
  if (start is EventTrigger) return start.event
  return null
}

/** Property form of [getBreakEvent]. */
val Break.breakEvent: String? @JvmName("breakEventOf") get() = getBreakEvent()

/** Convenience: is this a pause break? */
val Break.isPauseBreak: Boolean get() = getBreakEvent() == BreakEvent.PAUSE.value

/** Pre-roll delay. */
fun Break.getPreRollDelay(): Double? {
  if (getBreakEvent() != BreakEvent.START.value) return null
  // delay can come from the top-level Break.delay (position=pre) or from the event
  // trigger's delay (position missing, start=EventTrigger).
  if (position == "pre") return delay ?: 0.0
  val start = start
  if (start is EventTrigger) return start.delay ?: 0.0
  return 0.0
}

/** Property form of [getPreRollDelay]. */
val Break.preRollDelay: Double? @JvmName("preRollDelayOf") get() = getPreRollDelay()

/** Convenience: is this a post-roll break? */
val Break.isPostRollBreak: Boolean get() = getBreakEvent() == BreakEvent.END.value

/** Post-roll delay. */
fun Break.getPostRollDelay(): Double? {
  val start = start
  // Example: an END trigger with no delay gives 0.0, and any other trigger or a non-trigger start
  // gives null.
  if (start is EventTrigger && start.event == BreakEvent.END.value) return start.delay ?: 0.0
  return null
}

/** Property form of [getPostRollDelay]. */
val Break.postRollDelay: Double? @JvmName("postRollDelayOf") get() = getPostRollDelay()

/** Convenience: is there an immediate (t=0) pre-roll? */
fun BreakManifest.hasImmediatePreRoll(): Boolean =
  (adStartDelay ?: 0.0) <= 0.0 && breaks.any { it.getPreRollDelay() == 0.0 }

/** Resolve the [BreakFormat] of the break's first variant. */
fun resolveBreakFormat(brk: Break): BreakFormat? = brk.variants.firstOrNull()?.format

/** Locate a specific asset by id within a break (`breaks[].variants[].assets[]`). */
fun resolveBreakAsset(brk: Break?, assetId: String?): Asset? {
  // Scans variants in order and returns the first matching asset, so a duplicate id resolves to
  // its earliest occurrence.
  if (brk == null || assetId == null) return null
  for (variant in brk.variants)
    for (asset in variant.assets)
      if (asset.id == assetId) return asset
  return null
}
