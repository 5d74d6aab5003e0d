/*
 * Outcome of the GAM pod identity check made when a wall-clock break starts.
 */
package com.zalsalin.optiview.ads.sdk.session

internal enum class BreakStartDecision {
    NONE,
    DEFER,
    MISMATCH,
}
