/*
 * Starts a break only for the session generation it was created in, and it always releases the
 * content hold afterwards, even when onBreakStart throws.
 */
package com.zalsalin.optiview.ads.sdk.session

import com.zalsalin.optiview.ads.core.Break
import com.zalsalin.optiview.ads.core.BreakStartContext
import kotlinx.coroutines.CoroutineScope

internal class BreakStartLambda(
    private val generation: Long,
    private val state: SessionState,
    private val deps: SessionStarterDeps,
    private val breakItem: Break,
    private val startContext: BreakStartContext,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A block launched for an earlier session returns here without starting the break or
        // releasing the hold.
        if (generation != state.sessionGeneration) {
            return
        }

        try {
            deps.lifecycle.onBreakStart(breakItem, startContext)
        } finally {
            releaseContentHold(state, deps.player)
        }
    }
}
