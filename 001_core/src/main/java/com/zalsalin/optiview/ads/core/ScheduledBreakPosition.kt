package com.zalsalin.optiview.ads.core

/** Where a scheduled break sits; rows sort in this order. */
enum class ScheduledBreakPosition { PRE, MID, POST }
