/*
 * toMap turns a finished run into a nested map for platform layers, delegating each break entry to
 * its own toMap and omitting optional values instead of storing nulls.
 */
package com.zalsalin.optiview.ads.core

/**
 * Report of one run of back-to-back ad breaks: the breaks played, the switches
 * between them, the content-resume time when it was measured, and the run's
 * total duration in milliseconds.
 */
@OptiViewInternalApi
data class BreakChainReport(
    val chainId: String,
    val breaks: List<ChainBreakEntry>,
    val switches: List<ChainSwitchEntry>,
    val contentResumeMs: Long?,
    val totalMs: Long,
) {
    /** Platform-neutral representation with stable camelCase keys. */
    fun toMap(): Map<String, Any?> = buildMap {
        put("chainId", chainId)
        put("breaks", breaks.map { it.toMap() })
        put("switches", switches.map { s ->
            buildMap {
                put("toBreakId", s.toBreakId)
                put("gapMs", s.gapMs)
                put("path", s.path.value)
                // leadMs is converted with toLong and the key is absent when no lead was measured.
                s.leadMs?.let { put("leadMs", it.toLong()) }
            }
        })
        // The key is absent for runs that were flushed rather than ended by an out-of-break
        // transition.
        contentResumeMs?.let { put("contentResumeMs", it) }
        put("totalMs", totalMs)
    }
}
