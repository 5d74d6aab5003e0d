package com.zalsalin.optiview.ads.sdk

/**
 * Evidence available when a manifest interceptor runs.
 *
 * @property url Manifest URL requested by the fetcher.
 */
data class ManifestInterceptContext(
    val url: String
)
