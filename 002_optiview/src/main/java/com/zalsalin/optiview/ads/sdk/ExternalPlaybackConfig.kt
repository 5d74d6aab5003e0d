/*
 * External-playback (AirPlay) guard: how many seconds before a break external playback is blocked.
 */
package com.zalsalin.optiview.ads.sdk

public data class ExternalPlaybackConfig(
    val blockBeforeBreakSec: Double = DEFAULT_EXTERNAL_PLAYBACK_BLOCK_BEFORE_BREAK_SEC,
)
