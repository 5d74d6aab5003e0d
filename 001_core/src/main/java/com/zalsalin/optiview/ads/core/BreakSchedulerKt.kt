@file:JvmName("BreakSchedulerKt")

package com.zalsalin.optiview.ads.core

/** Default grace period, in seconds, for program-date-time based break scheduling. */
const val DEFAULT_PDT_GRACE_SECONDS = 5.0
