package com.zalsalin.optiview.lens

/** Stream playback category. */
public enum class StreamType(public val code: String) {
    /** Video on Demand. */
    VOD("v"),
    /** Live streaming. */
    LIVE("l"),
    /** Low-latency live streaming. */
    LOW_LATENCY_LIVE("ll"),
}
