/*
 * Defines the sealed base of SDK events, each giving its subtype and emission timestamp.
 */
package com.zalsalin.optiview.ads.sdk

public sealed class OptiViewAdsEvent {
    /** Identifies which subtype this instance is. */
    public abstract val type: OptiViewAdsEventType

    /** Time at which this event was emitted. */
    public abstract val timestamp: Long
}
