@file:JvmName("PreMarkerTriggerKt")

package com.zalsalin.optiview.ads.sdk.session

/** Seconds (scaled by playback rate) before [PreMarkerState.next] at which the trigger is primed. */
internal const val PRE_MARKER_WINDOW_SEC = 3.0

/** Seconds before the marker at which the position wake or fallback timer fires. */
internal const val PRE_MARKER_TIMER_LEAD_SEC = 0.08

/** Seconds (scaled by playback rate) behind the marker at which the trigger may still fire. */
internal const val PRE_MARKER_LATE_GRACE_SEC = 0.25
