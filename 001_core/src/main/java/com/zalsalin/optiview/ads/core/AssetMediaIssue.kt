package com.zalsalin.optiview.ads.core

/** A MIME type finding on an asset, with its diagnostic [code]. */
enum class AssetMediaIssue(val code: String) {
    MEDIA_TYPE_MISMATCH("DA-ASSET-MEDIA-TYPE-MISMATCH"),
    MIME_TYPE_UNKNOWN("DA-ASSET-MIME-TYPE-UNKNOWN"),
    IMAGE_TYPE_UNSUPPORTED("DA-IMAGE-MIME-UNSUPPORTED"),
}
