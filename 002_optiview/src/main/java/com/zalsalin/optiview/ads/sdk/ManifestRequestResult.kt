package com.zalsalin.optiview.ads.sdk

/**
 * Optional pre-request decision made by an interceptor.
 *
 * Return a [ManifestRequest] to replace the URL or headers, or a [ManifestMockResponse] to provide the
 * response body without making the network call.
 */
sealed interface ManifestRequestResult
