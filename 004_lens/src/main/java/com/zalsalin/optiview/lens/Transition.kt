package com.zalsalin.optiview.lens

/** A state transition from any of [from] to [to]; [ifPaused] is an optional target when paused. */
internal class Transition(
    val from: Set<PlayerState?>,
    val to: PlayerState,
    val ifPaused: PlayerState? = null,
)
