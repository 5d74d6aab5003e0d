package com.zalsalin.optiview.ads.core

/** Resolved ad preload mode; [value] is the config string. */
enum class PreloadMode(val value: String) {
    PARALLEL("parallel"),
    SINGLE_DECODER("single-decoder"),
    NONE("none"),
}
