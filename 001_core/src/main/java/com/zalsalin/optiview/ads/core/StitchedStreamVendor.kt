package com.zalsalin.optiview.ads.core

/**
 * Vendor identity of a stitched stream: its type, network code, asset key and
 * optional asset parameters.
 */
public data class StitchedStreamVendor(
  val type: String,
  val networkCode: String,
  val assetKey: String,
  val assetParameters: Map<String, String>? = null,
)
