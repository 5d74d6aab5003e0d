package com.zalsalin.optiview.ads.core

/** Result of a {@link matchTargeting} evaluation. */
data class TargetingMatch(
    val matches: Boolean,
    val issues: List<TargetingIssue> = emptyList(),
)
