/*
 * Lets a caller report ad and slate errors on any BreakPlaybackCallbacks. The positioned variants
 * are used when the receiver implements them; otherwise the call falls back to onAdError.
 */
@file:JvmName("PositionedBreakPlaybackCallbacksKt")

package com.zalsalin.optiview.ads.sdk

import com.zalsalin.optiview.ads.core.Asset
import com.zalsalin.optiview.ads.core.Break
import com.zalsalin.optiview.ads.core.OptiViewInternalApi

@OptiViewInternalApi
fun BreakPlaybackCallbacks.reportPositionedAdError(
    brk: Break,
    assetId: String?,
    error: Throwable,
    index: Int?,
    total: Int?
) {
    // In the fallback branch the index and total are dropped, so plain callbacks never see
    // position data.
    if (this is PositionedBreakPlaybackCallbacks) onAdErrorAtPosition(brk, assetId, error, index, total)
    else onAdError(brk, assetId, error)
}

@OptiViewInternalApi
fun BreakPlaybackCallbacks.reportSlateError(brk: Break, slate: Asset, error: Throwable) {
    if (this is PositionedBreakPlaybackCallbacks) onSlateError(brk, slate, error)
    else onAdError(brk, slate.id, error)
}
