/*
 * Coroutine block that suspends until the CompletableDeferred completes and returns its value, or
 * rethrows if it completed with an exception.
 */
package com.zalsalin.optiview.ads.sdk.session

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

internal class DeferredAwaitLambda(
    private val deferred: CompletableDeferred<Any>,
) : suspend CoroutineScope.() -> Any? {
    override suspend fun invoke(scope: CoroutineScope) = deferred.await()
}
