/*
 * Preloads the GAM session for the next event. It asks the renderer to prepare a session for the
 * identity with the vendor result's SGAI asset parameters, and it sends a diagnostic only when
 * that preparation succeeds.
 */
package com.zalsalin.optiview.ads.sdk.session

import com.zalsalin.optiview.ads.core.GamSessionIdentity
import com.zalsalin.optiview.ads.core.GamVendorConfigurationResult
import kotlinx.coroutines.CoroutineScope

internal class GamSessionPreloadLambda(
    private val handler: SessionEventBoundaryHandler,
    private val identity: GamSessionIdentity,
    private val vendorResult: GamVendorConfigurationResult,
    private val boundaryMs: Long?,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Any Exception here is logged and not thrown to the launching scope.
        try {
            // A false return means nothing was prepared, so no diagnostic is sent.
            if (handler.deps.renderer.prepareNextGamSession(identity, vendorResult.sgaiAssetParameters)) {
                handler.deps.diagnose(
                    "DA-GAM-SESSION-PRELOADED",
                    "GAM session preloaded for the next event.",
                    mapOf(
                        "boundaryMs" to boundaryMs,
                        "networkCode" to identity.networkCode,
                        "customAssetKey" to identity.customAssetKey,
                    ),
                )
            }
        } catch (cause: Exception) {
            // If the exception has no message, the exception itself is logged.
            handler.deps.log("Next-event GAM session preload failed: ${cause.message ?: cause}")
        }
    }
}
