/*
 * Maps SSB switch state to status signals: the restore announcement, whether the player counts as
 * previously paused, whether external playback is reported as allowed, and whether an external
 * playback request is evaluated and with what trigger. Each function is a plain comparison of its
 * inputs with no shared state.
 */
package com.zalsalin.optiview.ads.core

/*
 * Pure signal-resolution decisions for SSB stream switching.
 */

// ---------------------------------------------------------------------------
// Restore announcement
// ---------------------------------------------------------------------------

/**
 * Resolve the internal playback-status change caused by an SSB restore.
 *
 * @return The delivery-mode transition, or null when no announcement was emitted.
 */
@OptiViewInternalApi
public fun resolveSsbRestoreChange(
  announced: Boolean,
  restoredMode: SessionDeliveryMode,
): SsbRestoreChange? =
  if (announced) SsbRestoreChange(SessionDeliveryMode.SSB, restoredMode)
  else null

// ---------------------------------------------------------------------------
// Player resume behavior
// ---------------------------------------------------------------------------

/**
 * Resolve the previous-paused flag after an SSB switch: false when the switch
 * was triggered by the break ending, otherwise [playerPaused].
 */
@OptiViewInternalApi
public fun resolveSsbSwitchPreviousPaused(
  trigger: String,
  playerPaused: Boolean,
): Boolean {
  // Any other trigger string, including an unrecognised one, passes playerPaused through
  // unchanged.
  return if (trigger == "break-ended") false else playerPaused
}

// ---------------------------------------------------------------------------
// External playback
// ---------------------------------------------------------------------------

/**
 * Resolve whether external playback is reported as allowed: null without a
 * gate result, always true in SSB delivery, otherwise the gate result while
 * no break is active.
 */
@OptiViewInternalApi
public fun resolveStatusExternalPlaybackAllowed(
  gateAllowed: Boolean?,
  breakActive: Boolean,
  deliveryMode: SessionDeliveryMode?,
): Boolean? {
  // A missing gate result takes priority over everything else, even SSB delivery.
  if (gateAllowed == null) return null
  // In SSB delivery both the gate result and any active break are ignored.
  if (deliveryMode == SessionDeliveryMode.SSB) return true
  // For example, gate true with a break active reports false.
  return gateAllowed && !breakActive
}

/**
 * Return whether an external playback request should be evaluated: only when
 * no SSB switch phase is set.
 */
@OptiViewInternalApi
public fun shouldEvaluateExternalPlaybackRequest(ssbPhase: SsbSwitchPhase?): Boolean =
  ssbPhase == null

/**
 * Resolve the trigger for an external playback request: "connecting" while
 * connecting, "active" on an inactive-to-active change with nothing pending,
 * otherwise null.
 */
@OptiViewInternalApi
public fun resolveExternalPlaybackRequestTrigger(
  state: String,
  previousState: String,
  pending: Boolean,
): String? {
  // Connecting triggers whatever the previous state or pending flag; active triggers only on the
  // exact inactive-to-active change, so active following connecting gives null.
  if (state == "connecting") return "connecting"
  if (state == "active" && previousState == "inactive" && !pending) return "active"
  return null
}
