package com.zalsalin.optiview.ads.core

/**
 * Ad break 전환 단계 기록.
 */
@OptiViewInternalApi
data class TransitionPhase(
    /** 단계 라벨. */
    val name: String,

    /** 밀리초 단위 타임스탬프. */
    val atMs: Long,

    /** 직전 phase와의 경과 밀리초. */
    val sinceLastMs: Long
)
