package com.zalsalin.optiview.ads.sdk

/** Supply this response from a manifest interceptor to bypass the network request. */
data class ManifestMockResponse(val body: String) : ManifestRequestResult
