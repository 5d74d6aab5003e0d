/*
 * Holds a network code and custom asset key, compared by value.
 */
package com.zalsalin.optiview.ads.core

data class GamSessionIdentity(
    val networkCode: String,
    val customAssetKey: String,
)
