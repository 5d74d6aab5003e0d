package com.zalsalin.optiview.ads.sdk

/// Live start pushback: optional behavior that starts a live stream behind the live edge.
data class LiveStartPushbackConfig(
    val enabled: Boolean? = null,
    val minimumDistanceTargetDurations: Double = 5.0,
    val targetDurationSeconds: Double? = null,
)
