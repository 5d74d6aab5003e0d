/*
 * Wraps the starter's held pre-roll tick as a no-argument function value.
 */
package com.zalsalin.optiview.ads.sdk.session

/** Ticks the held pre-roll. */
internal class HeldPreRollTicker(
    private val starter: SessionStarter,
) : () -> Unit {
    override fun invoke() = starter.tickHeldPreRoll()
}
