/*
 * Position of a scheduled break, mapped by name from core's ScheduledBreakPosition.
 */
package com.zalsalin.optiview.ads.sdk

public enum class ScheduledBreakPosition {
    PRE,
    MID,
    POST,
}
