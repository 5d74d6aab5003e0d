package com.zalsalin.optiview.ads.core

/**
 * The context of a break start handed to the break handler: whether the cue is consumed as a
 * tune-in, how far into the break playback is, and any back-seek snapback.
 */
@OptiViewInternalApi
data class BreakStartContext(
    /** True when this cue is being consumed as a tune-in rather than a natural arrival. */
    val tuneIn: Boolean,
    /** Seconds from the break's start to where the viewer actually is. */
    val elapsedSec: Double,
    /** Seconds left in the break. */
    val remainingSec: Double,
    /** The snapback details, if any. */
    val snapback: SnapbackContext? = null,
)
