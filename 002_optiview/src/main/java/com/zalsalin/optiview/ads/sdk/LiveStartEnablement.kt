package com.zalsalin.optiview.ads.sdk

/**
 * Represents the setting to enable/disable live start
 * using [LiveStartEnablement.enabled].
 */
data class LiveStartEnablement(
    val enabled: Boolean,
    val enabledBy: String
)
