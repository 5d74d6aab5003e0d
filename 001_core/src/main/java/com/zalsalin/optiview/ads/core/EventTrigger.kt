/*
 * Pairs an event name with an optional delay that defaults to null.
 */
package com.zalsalin.optiview.ads.core

data class EventTrigger(
    val event: String,
    val delay: Double? = null
)
