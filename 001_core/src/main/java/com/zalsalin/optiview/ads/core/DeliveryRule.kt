/*
 * Pairs a delivery mode string with targeting that is optional.
 */
package com.zalsalin.optiview.ads.core

public data class DeliveryRule(
    val mode: String,
    val targeting: Targeting? = null,
)
