/*
 * Maps an L-shape variant's anchor string to a known anchor, falling back to TOP_LEFT and keeping
 * the unrecognised string; other formats yield null.
 */
package com.zalsalin.optiview.ads.core

@OptiViewInternalApi
public fun resolveLshapeAnchor(variant: BreakVariant): LshapeAnchorResolution? {
  if (variant.format != BreakFormat.LSHAPE_AD && variant.format != BreakFormat.LSHAPE_CONTENT) {
    return null
  }

  val anchor = LshapeAnchor.from(variant.anchor)
  return LshapeAnchorResolution(
    anchor = anchor ?: LshapeAnchor.TOP_LEFT,
    unknownValue = variant.anchor.takeIf { anchor == null },
  )
}
