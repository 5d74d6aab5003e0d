package com.zalsalin.optiview.ads.sdk

/** Manifest fetch parameters the SDK intends to send. */
data class ManifestRequest(
    val url: String,
    val headers: Map<String, String> = emptyMap()
) : ManifestRequestResult
