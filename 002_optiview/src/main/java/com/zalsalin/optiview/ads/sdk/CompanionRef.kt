package com.zalsalin.optiview.ads.sdk

/** Reference from a companion to the parent asset it belongs to. */
data class CompanionRef(
    val id: String,
    val parentAssetId: String,
)
