package com.zalsalin.optiview.ads.sdk

/**
 * Identity fields of an ad creative, with its optional position in the pod.
 */
data class AdCreativeIdentity(
    val adId: String? = null,
    val creativeId: String? = null,
    val podPosition: Int? = null
)
