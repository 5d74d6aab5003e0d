package com.zalsalin.optiview.ads.sdk

/** Evidence available before a manifest fetch is dispatched. */
data class ManifestRequestContext(val url: String)
