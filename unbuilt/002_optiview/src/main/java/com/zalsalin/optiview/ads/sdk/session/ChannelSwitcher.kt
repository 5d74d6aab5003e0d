/*
 * Adapts the starter's channel switch into a four-argument suspend function value, so callers can
 * trigger a switch without holding the starter.
 */
package com.zalsalin.optiview.ads.sdk.session

import com.zalsalin.optiview.ads.core.BreakManifest
import com.zalsalin.optiview.ads.core.ChannelSwitch

/**
 * Switches the content source through [SessionStarter.switchChannel].
 */
internal class ChannelSwitcher(
    private val starter: SessionStarter,
) : suspend (
    BreakManifest,
    ChannelSwitch?,
    Boolean,
    BreakManifest?,
) -> Unit {
    /**
     * Each argument goes to the starter unchanged and in the same order; the switch and the
     * raw manifest may both be null.
     */
    override suspend fun invoke(
        manifest: BreakManifest,
        change: ChannelSwitch?,
        eventBoundary: Boolean,
        rawManifest: BreakManifest?,
    ) =
        starter.switchChannel(manifest, change, eventBoundary, rawManifest)
}
