/*
 * Holds a read-only summary of ad settings; ptsSource defaults to PtsSource.MEDIA_TIME.value, and
 * the other fields without defaults must always be passed.
 */
package com.zalsalin.optiview.ads.sdk

data class ConfigSummary(
    val manifestOrigin: String? = null,
    val adPreload: String,
    val adInsertion: String,
    val chainingEnabled: Boolean,
    val chainingMaxGapSeconds: Double,
    val tuneInEnabled: Boolean,
    val tuneInMinBreakDurationSeconds: Double,
    val ptsSource: String? = PtsSource.MEDIA_TIME.value,
    val continueContentDuringBreak: Boolean = false,
    val gam: GamSummary? = null,
    val mode: String? = null,
)
