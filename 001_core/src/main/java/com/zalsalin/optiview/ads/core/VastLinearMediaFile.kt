package com.zalsalin.optiview.ads.core

/**
 * A linear MediaFile from a VAST creative.
 *
 * [clickThrough] is the click-through, or null when the VAST declares none.
 * [impressions] is the impression URLs.
 */
@OptiViewInternalApi
public data class VastLinearMediaFile(
    val mediaFileUrl: String,
    val clickThrough: String? = null,
    val impressions: List<String> = emptyList(),
)
