/*
 * Declares a single read-write resume position that any implementing renderer must store.
 */
package com.zalsalin.optiview.ads.sdk

import com.zalsalin.optiview.ads.core.OptiViewInternalApi

@OptiViewInternalApi
interface SnapbackResumeRenderer {
    /** Position the player should seek back to on snapback, or null if none is set. */
    var snapbackResumePosition: Double?
}
