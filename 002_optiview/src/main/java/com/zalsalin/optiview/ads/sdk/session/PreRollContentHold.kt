/*
 * Keeps content paused while a pre-roll is pending. holdContentForPreRoll installs a PLAYING
 * listener and releaseContentHold removes it. The handler stored on SessionState serves both as
 * the hold flag and as the listener identity, and pausePlayerWhileHeld checks that field before
 * every re-pause.
 */
package com.zalsalin.optiview.ads.sdk.session

import com.zalsalin.optiview.ads.core.Break
import com.zalsalin.optiview.ads.core.BreakFormat
import com.zalsalin.optiview.ads.core.PlayerAdapter
import com.zalsalin.optiview.ads.core.PlayerAdapterEvent
import com.zalsalin.optiview.ads.core.selectVariantDetailed

/**
 * Pauses and holds content at session start when the pending pre-roll would play
 * a SINGLE or LSHAPE_AD variant, so content does not play before the pre-roll.
 *
 * [deps.player.pause][com.zalsalin.optiview.ads.core.PlayerAdapter.pause] is called
 * once here; the handler stored in
 * [state.preRollContentHoldHandler][SessionState.preRollContentHoldHandler]
 * pauses again on every PLAYING event until [releaseContentHold] removes it.
 */
internal fun holdContentForPreRoll(
    state: SessionState,
    deps: SessionStarterDeps,
    brk: Break,
) {
    // Idempotent: a second call must not stack a second PLAYING listener.
    if (state.preRollContentHoldHandler != null) return
    // Hold only when the variant that would be picked (selected, else
    // device-qualified, else the first one) is SINGLE or LSHAPE_AD.
    val renderable = selectVariantDetailed(
        brk, deps.renderer.variantSelectionInputs(),
    )
    // Example: no selected or device-qualified variant, with a first variant of format SINGLE,
    // gives a hold. With no variants, format is null and no hold is taken.
    val format = (renderable.selected ?: renderable.deviceQualified ?: brk.variants.firstOrNull())?.format
    if (format != BreakFormat.SINGLE && format != BreakFormat.LSHAPE_AD) return
    val holdHandler: (Any?) -> Unit = { _ -> pausePlayerWhileHeld(state, deps) }
    // Stored before pausing and subscribing, so any PLAYING callback already sees the hold in
    // place.
    state.preRollContentHoldHandler = holdHandler
    deps.player.pause()
    deps.player.on(PlayerAdapterEvent.PLAYING, holdHandler)
    deps.diagnose("DA-PREROLL-CONTENT-HELD",
        "Content held at session start until the pending pre-roll begins.",
        mapOf("breakId" to brk.id))
}

/** Release the pre-roll content hold, idempotently. */
internal fun releaseContentHold(state: SessionState, player: PlayerAdapter) {
    // Null the field first, so a re-entrant release sees null and does nothing.
    val handler = state.preRollContentHoldHandler ?: return
    state.preRollContentHoldHandler = null
    // off must receive the same handler instance that was passed to on.
    player.off(PlayerAdapterEvent.PLAYING, handler)
}

/**
 * A PLAYING event delivered after release finds the field null and leaves playback alone.
 */
private fun pausePlayerWhileHeld(state: SessionState, deps: SessionStarterDeps) {
    // Only re-pause while the hold is still in place.
    if (state.preRollContentHoldHandler != null) deps.player.pause()
}
