/*
 * Lists warning lead times in seconds, defaulting to none; check returns at once when it gets an
 * empty list.
 */
package com.zalsalin.optiview.ads.core

data class BreakWarningsConfig(
    val seconds: List<Double> = emptyList(),
)
