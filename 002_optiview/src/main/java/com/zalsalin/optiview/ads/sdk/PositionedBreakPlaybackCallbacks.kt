/*
 * Adds an ad-error hook that also carries the failed ad's index and total. By default, slate
 * failures go to the plain onAdError callback.
 */
package com.zalsalin.optiview.ads.sdk

import com.zalsalin.optiview.ads.core.Asset
import com.zalsalin.optiview.ads.core.Break
import com.zalsalin.optiview.ads.core.OptiViewInternalApi

@OptiViewInternalApi
interface PositionedBreakPlaybackCallbacks : BreakPlaybackCallbacks {
    fun onAdErrorAtPosition(brk: Break, assetId: String?, error: Throwable, index: Int?, total: Int?)

    fun onSlateError(brk: Break, slate: Asset, error: Throwable) {
        // The slate's id stands in as the asset id, so an implementer that doesn't override this
        // sees a slate failure as an ordinary ad error.
        onAdError(brk, slate.id, error)
    }
}
