/*
 * Coroutine block that suspends in waitForDiscoveredManifestUrl with deps.state and the given
 * discovery, and returns whatever that yields.
 */
package com.zalsalin.optiview.ads.sdk.session

import com.zalsalin.optiview.ads.core.AdsManifestUrlDiscovery
import kotlinx.coroutines.CoroutineScope

internal class ManifestUrlDiscoveryLambda(
    private val deps: DiscoveryDeps,
    private val discovery: AdsManifestUrlDiscovery,
) : suspend CoroutineScope.() -> Any? {
    override suspend fun invoke(scope: CoroutineScope) = waitForDiscoveredManifestUrl(deps.state, discovery)
}
