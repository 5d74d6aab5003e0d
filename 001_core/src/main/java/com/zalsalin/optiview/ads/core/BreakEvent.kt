package com.zalsalin.optiview.ads.core

/** Player event a break can be triggered by; [value] is the manifest event name. */
enum class BreakEvent(val value: String) {
    START("start"),
    END("end"),
    PAUSE("pause"),
}
