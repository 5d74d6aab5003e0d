package com.zalsalin.optiview.ads.core

/** Clock a manifest's break starts are expressed in; [value] is the manifest string. */
enum class Timebase(val value: String) {
    WALLCLOCK("wallclock"),
    MEDIATIME("mediatime"),
    PTS("pts"),
}
