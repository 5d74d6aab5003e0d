/*
 * Coroutine block that restores the SsbSwitchController with the reason "external-playback-ended".
 */
package com.zalsalin.optiview.ads.sdk.session

import kotlinx.coroutines.CoroutineScope

internal class SsbExternalPlaybackEndedLambda(
    private val controller: SsbSwitchController,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        controller.restore("external-playback-ended")
    }
}
