/*
 * Ties a delayed fallback report to the controller generation current when it was started.
 */
package com.zalsalin.optiview.ads.sdk

import kotlinx.coroutines.delay

// Reports a "timeout" landing if the controller is still on the same generation after 10 s.
internal suspend fun pushbackTimeout(
    generation: Int,
    controller: LiveStartPushbackController,
    target: Double,
    td: Double,
    startAttrs: Map<String, Any?>,
) {
    delay(10_000L)
    // Any change to the generation during the wait turns this call into a no-op.
    if (generation == controller.generation) {
        // The captured generation is passed on so the report can be matched to it.
        controller.reportLanding("timeout", target, td, startAttrs, generation)
    }
}
