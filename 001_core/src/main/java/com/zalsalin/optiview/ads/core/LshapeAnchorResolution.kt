/*
 * Resolved L-shape anchor, plus the raw value whenever a fallback was applied.
 */
package com.zalsalin.optiview.ads.core

@OptiViewInternalApi
public data class LshapeAnchorResolution(
  val anchor: LshapeAnchor,
  val unknownValue: String? = null,
)
