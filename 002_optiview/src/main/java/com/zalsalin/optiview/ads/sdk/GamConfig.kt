/*
 * GAM settings of an ads session; the stream activity monitor id is reported in the config summary.
 */
package com.zalsalin.optiview.ads.sdk

public data class GamConfig(
    val streamActivityMonitorId: String? = null,
)
