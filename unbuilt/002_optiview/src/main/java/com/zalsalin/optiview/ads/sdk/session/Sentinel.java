/*
 * Stateless marker whose single shared instance signals a resume without carrying data.
 */
package com.zalsalin.optiview.ads.sdk.session;

/**
 * Marker value used to resume a continuation in [ContinuationResumer].
 */
public final class Sentinel {

    public static final Sentinel INSTANCE = new Sentinel();
}
