package com.zalsalin.optiview.ads.core

/** Concrete container or image format of an asset. */
enum class AssetMediaFormat { PROGRESSIVE, HLS, DASH, ANIMATABLE, STILL }
