package com.zalsalin.optiview.ads.core

/** Why external playback was blocked. */
enum class ExternalPlaybackBlockReason(val wireValue: String) {
    BREAK_ACTIVE("break-active"),
    BREAK_IMMINENT("break-imminent"),
}
