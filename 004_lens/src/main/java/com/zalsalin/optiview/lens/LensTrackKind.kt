/*
 * Enumerates track kinds (video, audio, text or muxed) used by LensTrack.
 */
package com.zalsalin.optiview.lens

/** Kind of a declared track. */
enum class LensTrackKind {
    VIDEO,
    AUDIO,
    TEXT,
    MUXED
}
