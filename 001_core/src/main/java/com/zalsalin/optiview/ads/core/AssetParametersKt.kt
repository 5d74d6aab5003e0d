/*
 * Merges up to four optional parameter maps by calling putAll in turn, so each key keeps the value
 * from the last map that holds it. Null maps are skipped. sameAssetParameters compares two maps by
 * content and treats null as empty.
 */
package com.zalsalin.optiview.ads.core

/**
 * Merges the config-time session asset parameters, the per-update overrides, the
 * manifest-level session parameters, and the per-asset parameters into a single map.
 *
 * Later maps win on key conflict, lowest precedence first: config time → runtime
 * update → manifest session → per-asset. Returns null when the merge is empty.
 */
@OptiViewInternalApi
public fun resolveAssetParameters(
    sessionConfigParameters: Map<String, String>?,
    updateParameters: Map<String, String>?,
    manifestSessionParameters: Map<String, String>?,
    assetParameters: Map<String, String>?,
): Map<String, String>? {
    // A LinkedHashMap keeps each key where it was first inserted, so config {a=1, b=2} followed by
    // asset {a=9} gives {a=9, b=2} with a still first.
    val resolved = LinkedHashMap<String, String>()
    sessionConfigParameters?.let(resolved::putAll)
    updateParameters?.let(resolved::putAll)
    manifestSessionParameters?.let(resolved::putAll)
    assetParameters?.let(resolved::putAll)
    // Null stands in for an empty merge, which sameAssetParameters treats as equal to an empty
    // map.
    return resolved.takeIf { it.isNotEmpty() }
}

/** Order-insensitive content equality, treating a null map as equal to an empty one. */
@OptiViewInternalApi
public fun sameAssetParameters(a: Map<String, String>?, b: Map<String, String>?): Boolean =
    (a ?: emptyMap<String, String>()) == (b ?: emptyMap<String, String>())
