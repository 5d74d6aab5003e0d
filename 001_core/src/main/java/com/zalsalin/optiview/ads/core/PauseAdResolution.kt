package com.zalsalin.optiview.ads.core

/** Result of resolving a pause-ad manifest break against an image/video asset ([com.zalsalin.optiview.ads.core.resolveMedia]). */
data class PauseAdResolution(
    val breakInfo: Break,
    val asset: Asset,
    val source: String, // "static" | "vast"
    val mediaType: String, // "image" | "video"
)
