/*
 * Maps four flags about the current break to the first reason a seek falls outside snapback.
 */
package com.zalsalin.optiview.ads.core

/**
 * Whether snapback applies to the current playhead.
 *
 * @property enabled Snapback is enabled for the current break.
 * @property started Playback has started.
 * @property held Content is held at the break.
 * @property active The break is active.
 */
data class SnapbackEligibility(val enabled: Boolean, val started: Boolean, val held: Boolean, val active: Boolean) {
    /** Why snapback can't apply for a seek starting at [from]; null when the seek is in scope. */
    fun reason(from: Double?): String? = when {
        !enabled -> "disabled"
        // A null from counts as before playback even when started is true.
        !started || from == null -> "before-playback"
        held -> "break-starts-held"
        active -> "break-active"
        else -> null
    }
}
