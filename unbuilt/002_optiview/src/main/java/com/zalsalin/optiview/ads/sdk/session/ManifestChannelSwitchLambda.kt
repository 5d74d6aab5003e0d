/*
 * Packs a manifest and a channel switch into a suspend function value taking a coroutine scope, so
 * that the switch can later be launched as a coroutine.
 */
package com.zalsalin.optiview.ads.sdk.session

import com.zalsalin.optiview.ads.core.BreakManifest
import com.zalsalin.optiview.ads.core.ChannelSwitch
import kotlinx.coroutines.CoroutineScope

/** Applies [channelSwitch] to [manifest]. */
internal class ManifestChannelSwitchLambda(
    private val starter: SessionStarter,
    private val manifest: BreakManifest,
    private val channelSwitch: ChannelSwitch,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The call uses the manifest and switch captured at construction, not any state present at
        // launch time.
        starter.applyChannelSwitch(manifest, channelSwitch)
    }
}
