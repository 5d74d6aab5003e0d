package com.zalsalin.optiview.lens

/**
 * The live [playback] and, when available, its [source], handed over together.
 */
internal class PlaybackHandover(
    val playback: Playback,
    val source: LensPlayerSource?,
)
