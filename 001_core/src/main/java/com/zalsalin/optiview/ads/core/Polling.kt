package com.zalsalin.optiview.ads.core

/**
 * Polling-interval pair: `idle` is the interval used while not active, `active`
 * the one used while active.
 */
data class Polling(val idle: Double, val active: Double)
