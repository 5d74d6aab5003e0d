package com.zalsalin.optiview.ads.sdk

import com.zalsalin.optiview.ads.core.AssetParameterMacroValue

/**
 * Merges string macros, each wrapped via [AssetParameterMacroValue.of], with typed macros; typed macros win on key
 * collisions.
 */
internal fun mergeMacros(
    macros: Map<String, () -> String>,
    extra: Map<String, () -> AssetParameterMacroValue>,
): Map<String, () -> AssetParameterMacroValue> =
    macros.mapValues { (_, f) -> { AssetParameterMacroValue.of(f()) } } + extra

/** Wraps a built-in vendor value as text, or [AssetParameterMacroValue.Unresolved] when it is absent. */
internal fun builtinExternalVendorMacroValue(value: String?): AssetParameterMacroValue =
    if (value != null) AssetParameterMacroValue.Text(value) else AssetParameterMacroValue.Unresolved
