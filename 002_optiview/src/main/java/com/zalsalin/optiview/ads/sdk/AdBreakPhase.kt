/*
 * Coarse phase of an ad break as reported in AdBreakStatus.
 */
package com.zalsalin.optiview.ads.sdk

public enum class AdBreakPhase(public val value: String) {
    IDLE("idle"),
    UPCOMING("upcoming"),
    ACTIVE("active"),
    COMPLETE("complete"),
}
