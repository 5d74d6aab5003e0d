/*
 * Normalizes the block window: non-finite values become 5 seconds, and negatives become zero.
 */
@file:JvmName("ExternalPlaybackGateKt")

package com.zalsalin.optiview.ads.sdk.session

import com.zalsalin.optiview.ads.sdk.DEFAULT_EXTERNAL_PLAYBACK_BLOCK_BEFORE_BREAK_SEC
import com.zalsalin.optiview.ads.sdk.ExternalPlaybackConfig

fun ExternalPlaybackConfig.resolveBlockBeforeBreakSec(): Double {
    val raw = blockBeforeBreakSec
    if (!raw.isFinite()) return DEFAULT_EXTERNAL_PLAYBACK_BLOCK_BEFORE_BREAK_SEC
    return raw.coerceAtLeast(0.0)
}
