/*
 * Session options, all defaulted: an optional manifest URL and insertion type, fixed asset
 * parameters, and parameter macros supplied as functions.
 */
package com.zalsalin.optiview.ads.sdk

import com.zalsalin.optiview.ads.core.AdInsertionType
import com.zalsalin.optiview.ads.core.AssetParameterMacroValue

data class SessionConfig(
    val manifestUrl: String? = null,
    val assetParameters: Map<String, String> = emptyMap(),
    val assetParameterMacros: Map<String, () -> String> = emptyMap(),
    val assetParameterMacroValues: Map<String, () -> AssetParameterMacroValue> = emptyMap(),
    val adInsertionType: AdInsertionType? = null
)
