package com.zalsalin.optiview.ads.core

/**
 * Ad tune-in 보강 설정.
 */
data class TuneInConfig(
    /** tune-in 보강 활성화 여부. */
    val enabled: Boolean,

    /** tune-in 대상이 되는 **최소** 광고 time-range 길이(초). */
    val minBreakDurationSeconds: Double
)
