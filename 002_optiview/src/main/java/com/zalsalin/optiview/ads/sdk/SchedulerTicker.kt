/*
 * Tick source a scheduler starts with a callback and later stops.
 */
package com.zalsalin.optiview.ads.sdk

interface SchedulerTicker {
    fun start(onTick: () -> Unit)
    fun stop()
}
