package com.zalsalin.optiview.ads.core

/**
 * Publicly discoverable AdBreak manifest URL state.
 */
sealed interface DiscoveredAdsManifestUrl {
    /** Discovery is still pending. */
    data object Pending : DiscoveredAdsManifestUrl

    /** A discovered AdBreak manifest URL. */
    data class Available(val url: String) : DiscoveredAdsManifestUrl

    /** No AdBreak manifest URL is available. */
    data object Unavailable : DiscoveredAdsManifestUrl
}
