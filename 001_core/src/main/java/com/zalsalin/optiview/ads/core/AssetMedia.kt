package com.zalsalin.optiview.ads.core

/**
 * The normalized media for an [Asset].
 *
 * @property kind The media kind.
 * @property format The media format.
 * @property mimeType The declared MIME type, if any.
 * @property source The resolved media source.
 * @property issue The MIME type issue found, if any.
 */
data class AssetMedia(
    val kind: AssetMediaKind?,
    val format: AssetMediaFormat?,
    val mimeType: String?,
    val source: AssetMediaSource?,
    val issue: AssetMediaIssue?
)
