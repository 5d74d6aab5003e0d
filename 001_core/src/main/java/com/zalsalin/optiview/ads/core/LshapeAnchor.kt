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

/** Corner of an L-shape break's video box; [value] is the manifest string. */
enum class LshapeAnchor(val value: String) {
  TOP_LEFT("top_left"),
  TOP_RIGHT("top_right"),
  BOTTOM_LEFT("bottom_left"),
  BOTTOM_RIGHT("bottom_right"),
  ;

  companion object {
    /** The anchor named by [value], or null when absent or unrecognised. */
    fun from(value: String?): LshapeAnchor? = entries.firstOrNull { it.value == value }
  }
}
