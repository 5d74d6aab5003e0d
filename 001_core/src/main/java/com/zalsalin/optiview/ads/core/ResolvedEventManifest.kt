package com.zalsalin.optiview.ads.core

/**
 * A [manifest] paired with its [eventId], which may be null.
 */
data class ResolvedEventManifest(val manifest: BreakManifest, val eventId: String?)
