/*
 * Does the same work as ManifestChannelSwitchLambda: it captures a manifest and a switch and
 * applies them through the starter when launched.
 */
package com.zalsalin.optiview.ads.sdk.session

import com.zalsalin.optiview.ads.core.BreakManifest
import com.zalsalin.optiview.ads.core.ChannelSwitch
import kotlinx.coroutines.CoroutineScope

/**
 * Applies the channel switch [channelSwitch] to [manifest].
 */
internal class ChannelSwitchLambda(
    private val starter: SessionStarter,
    private val manifest: BreakManifest,
    private val channelSwitch: ChannelSwitch,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The coroutine scope is ignored.
     */
    override suspend fun invoke(scope: CoroutineScope) =
        starter.applyChannelSwitch(manifest, channelSwitch)
}
