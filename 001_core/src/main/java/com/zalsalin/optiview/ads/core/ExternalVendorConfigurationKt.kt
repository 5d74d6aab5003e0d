/*
 * Reads external vendor entries from a break manifest, compares two entry lists to find which
 * providers changed, and merges application parameters with an entry's own before macro
 * substitution. Resolution keeps one entry per provider, so the compare step works on unique
 * names.
 */
@file:JvmName("ExternalVendorConfigurationKt")

package com.zalsalin.optiview.ads.core

/** Providers that were added or whose parameters changed, followed by providers that were removed. */
@OptiViewInternalApi
fun changedExternalVendorProviders(
    previous: List<ExternalVendorConfiguration>,
    next: List<ExternalVendorConfiguration>,
): List<String> {
    val previousByProvider = previous.associateBy { it.provider }
    val nextProviders = next.mapTo(LinkedHashSet()) { it.provider }
    // A provider missing from previous gives null, which never equals a map, so it counts as
    // added; maps with the same pairs count as unchanged.
    val changedOrAdded = next.filter { previousByProvider[it.provider]?.assetParameters != it.assetParameters }
        .map { it.provider }
    val removed = previous.filter { it.provider !in nextProviders }.map { it.provider }
    // Order follows next, then previous: previous [a, b] and next [b, c], where b's parameters
    // differ, gives [b, c, a].
    return changedOrAdded + removed
}

/**
 * Collects the `external` vendor configurations of the manifest.
 * Repeated providers are reported as duplicates; entries without a provider or parameters count as invalid.
 */
@OptiViewInternalApi
fun resolveExternalVendorConfigurations(manifest: BreakManifest): ExternalVendorConfigurationsResult {
    val configurations = mutableListOf<ExternalVendorConfiguration>()
    val seenProviders = LinkedHashSet<String>()
    val duplicateProviders = mutableListOf<String>()
    var invalidCount = 0
    for (vendor in manifest.vendorConfiguration) {
        if (vendor.type != "external") continue
        val provider = vendor.values["provider"] as? String
        @Suppress("UNCHECKED_CAST")
        val rawParameters = vendor.values["assetParameters"] as? Map<Any?, Any?>
        val assetParameters = rawParameters?.entries
            ?.mapNotNull { (key, value) -> (key as? String)?.let { k -> (value as? String)?.let { k to it } } }
            ?.toMap(LinkedHashMap())
        if (provider.isNullOrBlank() || assetParameters == null) {
            invalidCount += 1
            continue
        }
        // The first entry for a provider is kept, and each repeated name is listed once however
        // often it repeats.
        if (!seenProviders.add(provider)) {
            if (provider !in duplicateProviders) duplicateProviders += provider
        } else {
            configurations += ExternalVendorConfiguration(provider, assetParameters)
        }
    }
    return ExternalVendorConfigurationsResult(configurations, duplicateProviders, invalidCount)
}

@OptiViewInternalApi
fun resolveExternalVendorParameters(
    entry: ExternalVendorConfiguration,
    applicationParameters: Map<String, String>?,
    macros: Map<String, () -> AssetParameterMacroValue?>,
): ResolvedExternalVendorParameters {
    val merged = LinkedHashMap<String, String>().apply {
        applicationParameters?.let { putAll(it) }
        // Entry parameters go in last, so they override application parameters that have the same
        // key.
        putAll(entry.assetParameters)
    }
    val resolved = applyAssetParameterMacros(merged, macros)
    return ResolvedExternalVendorParameters(
        configuration = ExternalVendorConfiguration(entry.provider, resolved.params ?: emptyMap()),
        unresolved = resolved.unresolved,
        omitted = resolved.omitted,
    )
}
