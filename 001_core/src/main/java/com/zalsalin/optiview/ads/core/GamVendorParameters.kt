/*
 * Groups GAM vendor type, version, network code and custom asset key.
 */
package com.zalsalin.optiview.ads.core

public data class GamVendorParameters(
  public val type: String,
  public val eabnVersion: String,
  public val networkCode: String,
  public val customAssetKey: String,
)
