package com.zalsalin.optiview.ads.core

/** Which hint decided an asset's media kind. */
enum class AssetMediaSource { MIME_TYPE, MEDIA_TYPE }
