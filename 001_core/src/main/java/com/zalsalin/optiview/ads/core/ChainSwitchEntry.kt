/*
 * Records one switch into a break, with its gap, path and optional lead.
 */
package com.zalsalin.optiview.ads.core

@OptiViewInternalApi
data class ChainSwitchEntry(
    val toBreakId: String,
    val gapMs: Long,
    val path: BreakSwitchPath,
    val leadMs: Long?,
)
