/*
 * Coroutine block that restores the SsbSwitchController with the reason "switch-failed".
 */
package com.zalsalin.optiview.ads.sdk.session

import kotlinx.coroutines.CoroutineScope

internal class SsbSwitchFailedLambda(
    private val controller: SsbSwitchController,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        controller.restore("switch-failed")
    }
}
