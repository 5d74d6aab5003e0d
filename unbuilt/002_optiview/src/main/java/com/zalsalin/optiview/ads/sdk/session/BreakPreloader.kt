/*
 * Turns a break preload into a suspend function value that takes a coroutine scope, so it can run
 * as the body of a launched coroutine; the scope argument is not read.
 */
package com.zalsalin.optiview.ads.sdk.session

import com.zalsalin.optiview.ads.core.Break
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

/** Preloads [breakToPreload]; a failure is reported through the diagnose callback, a cancellation passes on. */
internal class BreakPreloader(
    private val deps: SessionStarterDeps,
    private val breakToPreload: Break,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            deps.renderer.preload(breakToPreload)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Any other Throwable thrown by the preload stops here and becomes a DA-PRELOAD-FAILED
            // diagnostic tagged with the break id, so the failure does not reach the launching
            // scope; a throwable with no message is described by its toString.
            deps.diagnose(
                "DA-PRELOAD-FAILED",
                e.message ?: e.toString(),
                mapOf("breakId" to breakToPreload.id),
            )
        }
    }
}
