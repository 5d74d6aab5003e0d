package com.zalsalin.optiview.ads.core

import kotlin.Pair

/**
 * Parameters for {@link buildStitcherMasterUrl}.
 */
data class StitcherMasterUrlParams(
    /** Base HLS master URL (`stitcherUrl`). */
    val stitcherUrl: String,
    /** The `stream_id` value. */
    val streamId: String,
    /** Sent as `max_bitrate` when set. */
    val maxBitrate: Int? = null,
    /** Extra query parameters appended after the spec-defined ones. */
    val extraParams: List<Pair<String, String>> = emptyList(),
)
