/*
 * Turns an optional polling configuration and an active flag into one decision: poll once when
 * nothing is configured, otherwise poll again after the interval that matches the flag.
 */
package com.zalsalin.optiview.ads.core

/**
 * What to do about the next poll.
 *
 * - [Once][PollingDecision.Once]: one-time poll (no polling configured).
 * - [Poll]: poll again after [intervalSeconds] — the
 *   [active][Polling.active] interval while active, the
 *   [idle][Polling.idle] interval otherwise.
 */
@OptiViewInternalApi
sealed class PollingDecision {
    /** One-time poll (no polling configured). */
    object Once : PollingDecision()

    /** Poll again after [intervalSeconds]. */
    data class Poll(val intervalSeconds: Double) : PollingDecision()
}

/**
 * Decides what should happen after a poll: [PollingDecision.Once] when no
 * [polling] is configured, otherwise [PollingDecision.Poll] at the
 * [Polling.active] interval when [active], else at [Polling.idle].
 */
@OptiViewInternalApi
fun resolvePollingDecision(polling: Polling?, active: Boolean): PollingDecision {
    if (polling == null) return PollingDecision.Once
    // Only the interval depends on the flag; for example Polling(idle = 30.0, active = 5.0) gives
    // Poll(5.0) when active and Poll(30.0) when not.
    return PollingDecision.Poll(if (active) polling.active else polling.idle)
}
