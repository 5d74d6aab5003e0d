/*
 * Holds where to fetch an SSB stream, with optional format, parameters and DRM.
 */
package com.zalsalin.optiview.ads.core

@OptiViewInternalApi
public data class GamSsbConfiguration(
    val uri: String,
    val format: String? = null,
    val assetParameters: Map<String, String>? = null,
    val drm: Map<String, Any?>? = null,
)
