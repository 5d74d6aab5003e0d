package com.zalsalin.optiview.ads.core

/** How a break-to-break switch found its incoming ad. */
enum class BreakSwitchPath(val value: String) {
    COLD("cold"),
    QUEUED("queued"),
    LATE_QUEUED("late-queued"),
}
