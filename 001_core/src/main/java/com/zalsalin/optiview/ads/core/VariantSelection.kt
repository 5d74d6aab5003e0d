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

/*
 * Chooses which variant of an ad break to play and which format the break declares, given a device
 * profile and the formats the current presentation can render. selectVariantDetailed walks the
 * variants once, checking targeting and then playability. selectDeclaredFormat reads that result
 * and falls back to the break-level format. playableFormatsFor narrows the playable set for
 * picture-in-picture.
 */
/** Built-in break formats this build can render. */
public val RENDERABLE_BREAK_FORMATS: List<String> = listOf(
    BreakFormat.SINGLE.value,
    BreakFormat.DOUBLE.value,
    BreakFormat.LSHAPE_AD.value,
    BreakFormat.LSHAPE_CONTENT.value,
    BreakFormat.OVERLAY.value,
)

/** All built-in formats the resolvers recognize; used to classify a declared
 *  format as known vs unknown. */
public val KNOWN_BREAK_FORMATS: List<String> = RENDERABLE_BREAK_FORMATS

/** The device profile targeting is matched against. */
public val VariantSelectionInputs.deviceProfile: DeviceProfile
    get() = DeviceProfile(deviceType, platform, os, osVersion)

/**
 * Formats the player can render in the current presentation: only single and
 * lshape_content in picture-in-picture, every renderable format otherwise.
 */
@OptiViewInternalApi
public fun playableFormatsFor(pictureInPicture: Boolean): List<String> {
    // Picture-in-picture drops double, lshape_ad and overlay, so a variant with one of those
    // formats can still be device-qualified but can never be selected.
    if (pictureInPicture) {
        return listOf(BreakFormat.SINGLE.value, BreakFormat.LSHAPE_CONTENT.value)
    }
    return RENDERABLE_BREAK_FORMATS
}

/**
 * Resolve the declared format for a break: the selected variant's format, else
 * the first device-qualifying known-format variant's, else the break-level
 * format from [resolveBreakFormat].
 */
@OptiViewInternalApi
public fun selectDeclaredFormat(
    brk: Break,
    inputs: VariantSelectionInputs = VariantSelectionInputs(),
): BreakFormat? {
    val selection = selectVariantDetailed(brk, inputs)
    // A selected variant beats a device-qualified one. For example, in picture-in-picture with
    // matching variants [overlay, single], overlay is device-qualified but single is selected, so
    // single's format is declared.
    return (selection.selected ?: selection.deviceQualified)?.format
        ?: resolveBreakFormat(brk)
}

/**
 * Select the winning variant for [brk] given [inputs]: the first targeting-matching
 * variant whose format is playable. Also records the first matching known-format
 * variant, the unknown formats seen and the targeting evaluation issues.
 */
@OptiViewInternalApi
public fun selectVariantDetailed(
    brk: Break,
    inputs: VariantSelectionInputs = VariantSelectionInputs(),
): VariantSelection {
    val playableFormats = inputs.playableFormats ?: RENDERABLE_BREAK_FORMATS
    var selected: BreakVariant? = null
    var deviceQualified: BreakVariant? = null
    val unknownFormatsSeen = mutableListOf<String>()
    val targetingEvaluationIssues = mutableListOf<TargetingIssue>()
    for (variant in brk.variants) {
        // Issues are gathered for every variant evaluated, matching or not, but only up to the
        // selected one, because the loop stops there and later variants are never matched.
        val match = matchTargeting(variant.targeting, inputs.deviceProfile)
        targetingEvaluationIssues += match.issues
        if (!match.matches) continue
        val known = KNOWN_BREAK_FORMATS.contains(variant.rawFormat)
        if (!known) unknownFormatsSeen += variant.rawFormat
        // Only the first matching known-format variant is kept, even when its format is not
        // playable.
        if (deviceQualified == null && known) deviceQualified = variant
        if (playableFormats.contains(variant.rawFormat)) selected = variant
        // First match wins.
        if (selected != null) break
    }
    return VariantSelection(
        selected,
        deviceQualified,
        unknownFormatsSeen,
        targetingEvaluationIssues,
    )
}
