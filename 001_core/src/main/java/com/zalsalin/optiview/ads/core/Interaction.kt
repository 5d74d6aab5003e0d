/*
 * Holds the optional click-through URL of an ad interaction.
 */
package com.zalsalin.optiview.ads.core

public data class Interaction(
  /** Click-through URL of the ad, or null. */
  val clickThrough: String? = null,
)
