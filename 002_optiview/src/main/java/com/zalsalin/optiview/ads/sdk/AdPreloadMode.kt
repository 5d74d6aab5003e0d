/*
 * Requested ad preload mode; AUTO leaves the choice to detection (core resolvePreloadMode).
 */
package com.zalsalin.optiview.ads.sdk

public enum class AdPreloadMode(public val value: String) {
    AUTO("auto"),
    PARALLEL("parallel"),
    SINGLE_DECODER("single-decoder"),
    NONE("none"),
}
