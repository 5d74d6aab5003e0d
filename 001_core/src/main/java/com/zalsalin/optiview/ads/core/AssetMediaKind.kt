package com.zalsalin.optiview.ads.core

/** What an asset plays as. */
enum class AssetMediaKind(val value: String) {
    VIDEO("video"),
    IMAGE("image"),
}
