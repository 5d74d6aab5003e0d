package com.zalsalin.optiview.ads.core

/** Why a slate did not fill a break. */
enum class SlateSkipReason(val value: String) {
    NO_SLATE("no-slate"),
    NOT_RENDERED("not-rendered"),
    NO_TIME_LEFT("no-time-left"),
    BELOW_MIN_DURATION("below-min-duration"),
}
