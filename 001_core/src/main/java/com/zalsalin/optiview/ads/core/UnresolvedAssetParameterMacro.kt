package com.zalsalin.optiview.ads.core

/**
 * 에셋 파라미터 머지 이후 치환되지 않고 값에 남은 매크로 토큰 — **값 교정 아님, 관측 전용**.
 */
@OptiViewInternalApi
data class UnresolvedAssetParameterMacro(
    /** 미치환 값이 담긴 에셋 파라미터 키. */
    val key: String,
    /** 값에 남은 매크로 서브스트링(예: `[TIMESTAMP]`). */
    val macro: String,
)
