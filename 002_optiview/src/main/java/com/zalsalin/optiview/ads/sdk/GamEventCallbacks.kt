/*
 * Callbacks fired as an ad in a break passes its quartile points, identified by asset id.
 */
package com.zalsalin.optiview.ads.sdk

import com.zalsalin.optiview.ads.core.Break

interface GamEventCallbacks {
    /**
     * adIndex and totalAds default to null, so implementers must handle calls that omit them.
     */
    fun onAdFirstQuartile(brk: Break, assetId: String, adIndex: Int? = null, totalAds: Int? = null)
    fun onAdMidpoint(brk: Break, assetId: String, adIndex: Int? = null, totalAds: Int? = null)
    fun onAdThirdQuartile(brk: Break, assetId: String, adIndex: Int? = null, totalAds: Int? = null)
}
