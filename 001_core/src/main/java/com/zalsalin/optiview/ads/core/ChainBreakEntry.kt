/*
 * Records one break played within a chain. Its identity and start are fixed, while end time,
 * played seconds and path can only be set inside the module.
 */
package com.zalsalin.optiview.ads.core

@OptiViewInternalApi
class ChainBreakEntry(
    val id: String,
    val scheduledStart: Any?,
    val plannedDurationSec: Double,
    val beganAtMs: Long,
    val announcedDuringChain: Boolean,
) {
    var endedAtMs: Long? = null
        internal set
    var playedSec: Double? = null
        internal set
    var path: BreakSwitchPath? = null
        internal set

    /**
     * Builds a map with keys only for non-null values, so unset end, played time, path or
     * scheduled start are absent rather than null; path is stored as its value.
     */
    fun toMap(): Map<String, Any> = buildMap {
        put("id", id)
        scheduledStart?.let { put("scheduledStart", it) }
        put("plannedDurationSec", plannedDurationSec)
        put("beganAtMs", beganAtMs)
        endedAtMs?.let { put("endedAtMs", it) }
        playedSec?.let { put("playedSec", it) }
        put("announcedDuringChain", announcedDuringChain)
        path?.let { put("path", it.value) }
    }
}
