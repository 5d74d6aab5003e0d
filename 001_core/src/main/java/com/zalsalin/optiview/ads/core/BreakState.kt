package com.zalsalin.optiview.ads.core

/** Scheduling state of a tracked break. */
enum class BreakState { PENDING, ACTIVE, CHAINED, COMPLETED, SKIPPED }
