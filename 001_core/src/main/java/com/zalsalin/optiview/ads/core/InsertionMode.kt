package com.zalsalin.optiview.ads.core

/** Resolved ad insertion mode; [value] is the config string. */
enum class InsertionMode(val value: String) {
    OVERLAY("overlay"),
    SHARED_ELEMENT("shared-element"),
    ADAPTIVE("adaptive"),
}
