package com.zalsalin.optiview.ads.core

/**
 * 바리안트 선정 결과.
 */
@OptiViewInternalApi
data class VariantSelection(
    /** 최종 선정된 바리안트. */
    val selected: BreakVariant?,

    /** 디바이스 조건을 충족하는 바리안트. */
    val deviceQualified: BreakVariant?,
    /** 알 수 없는 포맷이라 건너뛴 포맷 목록. */
    val skippedUnknownFormats: List<String> = emptyList(),
    /** 타겟팅 관련 이슈 목록. */
    val targetingIssues: List<TargetingIssue> = emptyList(),
)
