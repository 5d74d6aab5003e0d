/*
 * Runs ad-request preparation on the renderer, then applies asset parameters only if the session
 * has not moved to a newer generation in the meantime.
 */
package com.zalsalin.optiview.ads.sdk.session

import kotlinx.coroutines.CoroutineScope

/**
 * Prepares the ad request, then applies [params] to the renderer only if the session
 * generation is still [generation].
 */
internal class AdRequestLambda(
    private val starter: SessionStarter,
    private val generation: Long,
    private val params: Map<String, String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        starter.deps.renderer.prepareAdRequest()
        // The generation is read after the suspending prepare call, so a session restarted during
        // preparation causes the stale params to be skipped.
        if (generation != starter.state.sessionGeneration) return
        starter.deps.renderer.setManifestAssetParameters(params)
    }
}
