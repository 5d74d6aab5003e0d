/*
 * Does the same work as ManifestChannelSwitchLambda: it captures a manifest and a switch and
 * applies them through the starter when launched.
 */
package com.zalsalin.optiview.ads.sdk.session

import com.zalsalin.optiview.ads.core.BreakManifest
import com.zalsalin.optiview.ads.core.ChannelSwitch
import kotlinx.coroutines.CoroutineScope

/**
 * Applies the channel switch [cs] to [m].
 */
internal class ChannelSwitchLambda(
    private val starter: SessionStarter,
    private val m: BreakManifest,
    private val cs: ChannelSwitch,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The coroutine scope is ignored.
     */
    override suspend fun invoke(scope: CoroutineScope) =
        starter.applyChannelSwitch(m, cs)
}
