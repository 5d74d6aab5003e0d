/*
 * Pairs one CMCD event with a player state and optional report keys.
 */
package com.zalsalin.optiview.lens

internal class PlaybackReport(
    val event: CmcdEvent,
    val state: PlayerState?,
    val keys: Map<CmcdKey, Any>? = null,
)
