/*
 * Builds static asset URLs with the layered asset parameters and macros applied, returning the URL
 * together with the parameters that were applied; the JvmName annotation makes Java callers reach
 * buildStaticAssetUrl through StaticAssetUrlKt.
 */
@file:JvmName("StaticAssetUrlKt")

package com.zalsalin.optiview.ads.core

/**
 * Shared result returned for data URLs, where no parameters are applied.
 */
private val emptyApplied = AppliedAssetParameters(null, emptyList(), emptyList())

/**
 * Build a static asset URL with the resolved asset parameters, after
 * applying [macros], appended to its query.
 *
 * Data URLs are returned untouched.
 *
 * @param url The asset URL.
 * @param sessionConfigParameters Parameters from the session configuration.
 * @param updateParameters Parameters from an update.
 * @param assetParameters The asset's own parameters.
 * @param macros Macro value callbacks by key.
 */
@OptiViewInternalApi
public fun buildStaticAssetUrl(
  url: String,
  sessionConfigParameters: Map<String, String>?,
  updateParameters: Map<String, String>?,
  assetParameters: Map<String, String>?,
  macros: Map<String, () -> AssetParameterMacroValue?>,
): StaticAssetUrl {
  // The prefix check ignores case, so a DATA: URL is also returned unchanged and no macro
  // callbacks run.
  if (url.startsWith("data:", ignoreCase = true)) return StaticAssetUrl(url, emptyApplied)
  // Here the manifest slot is null and the asset's own parameters fill the fourth slot, the
  // reverse of the SSB stream builder.
  val params =
    applyAssetParameterMacros(
      resolveAssetParameters(
        sessionConfigParameters,
        updateParameters,
        null,
        assetParameters,
      ),
      macros,
    )
  return StaticAssetUrl(appendQueryParameters(url, params.params), params)
}
