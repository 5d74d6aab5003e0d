/*
 * Supplies the current time as a Long, so callers can take time from an injected source.
 */
package com.zalsalin.optiview.ads.core

interface Clock {
    fun now(): Long
}
