/*
 * Records whether an action is allowed, with an optional reason and break id.
 */
package com.zalsalin.optiview.ads.core

@OptiViewInternalApi
data class ExternalPlaybackGuardDecision(
    val allowed: Boolean,
    val reason: ExternalPlaybackBlockReason? = null,
    val breakId: String? = null
)
