/*
 * Describes where events go: a URL, with an optional filter, batching and heartbeat settings, and
 * CMCD format by default.
 */
package com.zalsalin.optiview.lens

data class LensDestination(
    val url: String,
    val filter: LensDestinationFilter? = null,
    val format: LensFormat = LensFormat.CMCD,
    val batch: LensBatch? = null,
    val heartbeat: Boolean? = null,
)
