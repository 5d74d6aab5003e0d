package com.zalsalin.optiview.ads.sdk.session

/**
 * Dependencies for discovery-backed manifest URL selection.
 */
internal class DiscoveryDeps(
    val state: SessionState,
    val diagnose: (
        code: String,
        message: String,
        data: Map<String, Any?>?
    ) -> Unit,
    val log: (String) -> Unit,
    val timeoutMs: Long = DISCOVERY_WAIT_TIMEOUT_MS,
    val manifestUrlDiscovery: Boolean
)
