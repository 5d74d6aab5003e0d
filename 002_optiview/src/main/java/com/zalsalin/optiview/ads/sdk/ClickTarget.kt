/*
 * Decides which ad a click refers to, asking the renderer first and the break tracker second.
 */
package com.zalsalin.optiview.ads.sdk

import com.zalsalin.optiview.ads.core.Asset
import com.zalsalin.optiview.ads.core.Break
import com.zalsalin.optiview.ads.core.resolveBreakAsset
import com.zalsalin.optiview.ads.sdk.session.AdBreakStatusTracker

/**
 * Resolve the asset a click targets. Priority: the asset playing on the renderer
 * ([AdRenderer.playingSlateAsset]) → the tracker's current ad asset id, resolved against
 * [brk]. Returns (assetId, asset).
 */
internal fun clickedAsset(
  renderer: AdRenderer,
  tracker: AdBreakStatusTracker,
  brk: Break?,
): Pair<String?, Asset?> {
  val slateAsset = renderer.playingSlateAsset()
  val id = slateAsset?.id ?: tracker.currentAdAssetId
  // A renderer asset is used as is; otherwise the id is looked up in the break, and a null break
  // or id gives a null asset.
  val asset = slateAsset
    ?: if (brk != null && id != null) resolveBreakAsset(brk, id) else null
  return id to asset
}
