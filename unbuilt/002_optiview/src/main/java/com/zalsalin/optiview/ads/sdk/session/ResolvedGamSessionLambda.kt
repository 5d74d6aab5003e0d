/*
 * Captures everything needed to start a GAM session whose asset parameters are already resolved,
 * so the start can be launched later as a coroutine body.
 */
package com.zalsalin.optiview.ads.sdk.session

import com.zalsalin.optiview.ads.core.GamSessionIdentity
import kotlinx.coroutines.CoroutineScope

/**
 * Starts the GAM session with the now-resolved [assetParameters].
 */
internal class ResolvedGamSessionLambda(
    private val starter: SessionStarter,
    private val identity: GamSessionIdentity,
    private val assetParameters: Map<String, String>,
    private val onResolved: ((Map<String, String>) -> Unit)?,
    private val terminalTimeoutMs: Long,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Always passes asyncBranch as true, which tells the starter this start comes from the
        // launched path rather than a direct call; onResolved may be null and is forwarded
        // unchanged.
        starter.startResolvedGamSession(
            identity = identity,
            assetParameters = assetParameters,
            onResolved = onResolved,
            terminalTimeoutMs = terminalTimeoutMs,
            asyncBranch = true,
        )
    }
}
