/*
 * Holds a delivery mode result with the rule index, any unknown mode string and targeting issues.
 */
package com.zalsalin.optiview.ads.core

@OptiViewInternalApi
public data class DeliveryModeDecision(
    val mode: DeliveryMode,
    val ruleIndex: Int?,
    val unknownMode: String?,
    val targetingIssues: List<TargetingIssue> = emptyList(),
)
