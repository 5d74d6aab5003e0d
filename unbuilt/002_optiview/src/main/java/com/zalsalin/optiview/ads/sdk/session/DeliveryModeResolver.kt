/*
 * Exposes the starter's delivery-mode resolution as a plain two-argument function, so callers need
 * only a function value rather than the whole starter.
 */
package com.zalsalin.optiview.ads.sdk.session

import com.zalsalin.optiview.ads.core.BreakManifest
import com.zalsalin.optiview.ads.core.DeliveryMode
import com.zalsalin.optiview.ads.core.DeliveryModeSource

/** Resolves the session delivery mode for a manifest and its delivery mode source. */
internal class DeliveryModeResolver(
    private val starter: SessionStarter,
) : (BreakManifest, DeliveryModeSource) -> DeliveryMode {
    /**
     * The result comes entirely from the starter, and nothing is cached between calls.
     */
    override fun invoke(manifest: BreakManifest, source: DeliveryModeSource): DeliveryMode =
        starter.resolveSessionDeliveryMode(manifest, source)
}
