package com.zalsalin.optiview.ads.core

/**
 * A static image companion selected from a VAST creative.
 *
 * [clickThrough] is the companion click-through, or null when the VAST
 * declares none. [impressions] is the companion's `<Tracking
 * event="creativeView">` URLs.
 */
@OptiViewInternalApi
public data class VastCompanionImage(
    val imageUrl: String,
    val clickThrough: String? = null,
    val impressions: List<String> = emptyList(),
)
