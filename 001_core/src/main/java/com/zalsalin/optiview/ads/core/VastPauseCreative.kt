/*
 * Holds one pause creative's URL, optional click-through, and its impression, click, close and
 * per-key video tracking URL lists.
 */
package com.zalsalin.optiview.ads.core

@OptiViewInternalApi
data class VastPauseCreative(
    val kind: String,
    val url: String,
    val clickThrough: String?,
    val impressions: List<String>,
    val clickTracking: List<String>,
    val closeTracking: List<String>,
    val videoTracking: Map<String, List<String>>,
)
