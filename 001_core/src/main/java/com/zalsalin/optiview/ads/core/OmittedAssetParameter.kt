/*
 * Pairs an asset parameter key with its macro, plus optional pair text that defaults to null.
 */
package com.zalsalin.optiview.ads.core

@OptiViewInternalApi
data class OmittedAssetParameter(
    val key: String,
    val macro: String,
    val pair: String? = null
)
