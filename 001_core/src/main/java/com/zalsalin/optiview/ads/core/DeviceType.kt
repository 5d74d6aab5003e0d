package com.zalsalin.optiview.ads.core

/** Viewer device class; [value] is the targeting string. */
enum class DeviceType(val value: String) {
    CONSOLE("console"),
    DESKTOP("desktop"),
    MOBILE("mobile"),
    TABLET("tablet"),
    TV("tv"),
}
