/*
 * Forwards a session configuration to the SDK's startSession, suspending until that call finishes.
 */
package com.zalsalin.optiview.ads.sdk

/**
 * Session start coroutine: calls [OptiViewAds.startSession] with the
 * [SessionConfig] it is given.
 */
class SessionStartCoroutine(
    private val sdk: OptiViewAds
) {
    suspend fun start(config: SessionConfig) {
        sdk.startSession(config)
    }
}
