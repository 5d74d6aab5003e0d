/*
 * Exposes the discovered ads manifest URL and lets listeners follow its changes.
 */
package com.zalsalin.optiview.ads.core

interface AdsManifestUrlDiscovery {
  val discoveredAdsManifestUrl: DiscoveredAdsManifestUrl

  /** Registers [listener] for changes of [discoveredAdsManifestUrl]. */
  fun onDiscoveredAdsManifestUrlChange(listener: (DiscoveredAdsManifestUrl) -> Unit): () -> Unit
}
