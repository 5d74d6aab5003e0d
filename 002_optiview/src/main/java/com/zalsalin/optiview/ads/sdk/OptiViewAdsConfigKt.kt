/*
 * Holds default constants and merges a SessionConfig's two macro sources into one map of lambdas.
 * Each static entry is wrapped so that every call runs its stored value() afresh and builds a new
 * AssetParameterMacroValue from the result. Map plus then lets assetParameterMacroValues replace
 * any shared key, so if both hold "x", the override is kept.
 */
package com.zalsalin.optiview.ads.sdk

import com.zalsalin.optiview.ads.core.AssetParameterMacroValue

internal const val DEFAULT_DIAGNOSTICS_BUFFER_SIZE: Int = 200

internal const val DEFAULT_TRANSITION_MS: Long = 300L

/**
 * Default value for [OptiViewAdsConfig.adBreakCutSafetyMarginSec].
 */
internal const val DEFAULT_AD_BREAK_CUT_SAFETY_MARGIN_SEC: Double = 2.0

internal const val DEFAULT_EXTERNAL_PLAYBACK_BLOCK_BEFORE_BREAK_SEC: Double = 5.0

/** Resolve the static map + lambda overrides into the
 *  session-level lambda dictionary. Lambda overrides win on key
 *  collisions. */
internal fun SessionConfig.effectiveAssetParameterMacros(): Map<String, () -> AssetParameterMacroValue> {
    // Each static entry wraps its `String` value in a lambda.
    val resolved: Map<String, () -> AssetParameterMacroValue> =
        assetParameterMacros.mapValues { (_, value) -> { AssetParameterMacroValue.of(value()) } }
    // Lambda overrides take precedence on collision.
    return resolved + assetParameterMacroValues
}
