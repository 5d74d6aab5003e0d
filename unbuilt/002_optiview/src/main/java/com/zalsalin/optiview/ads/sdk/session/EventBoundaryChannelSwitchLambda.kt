/*
 * Runs a channel switch at an event boundary. It passes the resolved event's manifest and the
 * break manifest to the handler's switchChannel, together with a copy of the given ChannelSwitch
 * whose reason is set to EVENT_BOUNDARY.
 */
package com.zalsalin.optiview.ads.sdk.session

import com.zalsalin.optiview.ads.core.AdChannelChangeReason
import com.zalsalin.optiview.ads.core.BreakManifest
import com.zalsalin.optiview.ads.core.ChannelSwitch
import com.zalsalin.optiview.ads.core.ResolvedEventManifest
import kotlinx.coroutines.CoroutineScope

internal class EventBoundaryChannelSwitchLambda(
    private val handler: SessionEventBoundaryHandler,
    private val manifest: ResolvedEventManifest,
    private val channelSwitch: ChannelSwitch,
    private val breakManifest: BreakManifest,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        handler.switchChannel(
            manifest.manifest,
            channelSwitch.copy(reason = AdChannelChangeReason.EVENT_BOUNDARY),
            true,
            breakManifest,
        )
    }
}
