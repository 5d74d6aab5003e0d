package com.zalsalin.optiview.ads.core

/**
 * Callbacks used by the VOD bookmark-start gate to skip or start eligible breaks.
 */
internal data class BookmarkCallbacks(
    val skip: (TrackedBreak) -> Unit,
    val start: (Break, BreakStartContext) -> Unit
)
