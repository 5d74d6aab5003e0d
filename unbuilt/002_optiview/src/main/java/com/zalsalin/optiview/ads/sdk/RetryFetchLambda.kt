/*
 * Polls a manifest source after each delay, sending results to one handler and errors to the
 * other, until the scope is cancelled.
 */
package com.zalsalin.optiview.ads.sdk

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.retryFetchLoop(
    delayMs: Long,
    handlers: Pair<(Any?) -> Unit, (Throwable) -> Unit>,
    source: HttpManifestSource,
) {
    while (isActive) {
        delay(delayMs)
        @Suppress("TooGenericExceptionCaught")
        try {
            // A throwing fetch skips the success handler and goes to the error handler instead.
            val result = source.fetchManifest()
            handlers.first(result)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the loop ends instead of reporting it as a failed fetch.
            throw e
        } catch (e: Throwable) {
            handlers.second(e)
        }
        // Runs after both success and failure, so one bad fetch does not stop polling.
        source.reschedulePolling()
    }
}
