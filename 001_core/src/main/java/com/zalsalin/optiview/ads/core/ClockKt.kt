/*
 * Default Clock that returns System.currentTimeMillis, which is epoch milliseconds.
 */
@file:JvmName("ClockKt")

package com.zalsalin.optiview.ads.core

val systemClock: Clock = object : Clock {
    override fun now(): Long = System.currentTimeMillis()
}
