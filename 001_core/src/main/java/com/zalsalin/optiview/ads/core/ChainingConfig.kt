/*
 * Turns chaining on or off and caps the allowed gap in seconds.
 */
package com.zalsalin.optiview.ads.core

data class ChainingConfig(
    val enabled: Boolean,
    val maxGapSeconds: Double,
)
