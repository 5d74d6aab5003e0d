/*
 * Holds a chosen delivery mode with the manifest's mode, the rule index, an unknown mode string,
 * targeting issues and the source.
 */
package com.zalsalin.optiview.ads.core

@OptiViewInternalApi
public data class DeliveryModeChoice(
    val manifestMode: DeliveryMode,
    val mode: DeliveryMode,
    val ruleIndex: Int?,
    val unknownMode: String?,
    val targetingIssues: List<TargetingIssue>,
    val source: DeliveryModeSource,
)
