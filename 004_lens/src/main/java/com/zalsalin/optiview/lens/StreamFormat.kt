package com.zalsalin.optiview.lens

/** Streaming format of the whole player source. */
public enum class StreamFormat(public val code: String) {
    /** MPEG-DASH. */
    MPEG_DASH("d"),
    /** HTTP Live Streaming. */
    HLS("h"),
    /** HESP. */
    HESP("e"),
    /** Smooth Streaming. */
    SMOOTH_STREAMING("s"),
    /** Other streaming manifests. */
    OTHER("o"),
}
