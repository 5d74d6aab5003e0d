package com.zalsalin.optiview.lens

/**
 * A playback state together with its status values; either may be absent.
 */
internal class Moment(
    val playbackState: String?,
    val status: Map<CmcdKey, Any>?,
)
