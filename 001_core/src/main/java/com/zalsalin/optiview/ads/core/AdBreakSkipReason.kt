package com.zalsalin.optiview.ads.core

/** Why a break was skipped instead of played. */
enum class AdBreakSkipReason { LATE, INSUFFICIENT_REMAINING, REMOVED, START_DELAY, OVERLAP, UNSUPPORTED, PLAYED_BY_SSB }
