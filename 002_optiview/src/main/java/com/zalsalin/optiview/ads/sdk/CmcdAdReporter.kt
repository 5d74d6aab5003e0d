/*
 * Converts a break's start, its format and an asset type into compact wire strings for reporting.
 */
package com.zalsalin.optiview.ads.sdk

import com.zalsalin.optiview.ads.core.Break
import com.zalsalin.optiview.ads.core.BreakFormat
import com.zalsalin.optiview.ads.core.EventTrigger
import com.zalsalin.optiview.ads.core.breakEvent
import kotlin.math.roundToLong
import com.zalsalin.optiview.ads.core.BreakManifest
import com.zalsalin.optiview.ads.core.VendorAdException
import com.zalsalin.optiview.ads.core.adErrorCode
import com.zalsalin.optiview.ads.core.generated.SDK_VERSION
import com.zalsalin.optiview.lens.LensAdPayload
import com.zalsalin.optiview.lens.LensEventType
import com.zalsalin.optiview.lens.LensHandle
import com.zalsalin.optiview.lens.LensPayload
import com.zalsalin.optiview.lens.LensToken
import kotlin.math.max
import kotlin.math.min

/** Short wire codes for break formats and asset types; unknown values pass through unchanged. */
private val formatCodes = mapOf(
  "single" to "s",
  "double" to "d",
  "lshape_ad" to "la",
  "lshape_content" to "lc",
  "overlay" to "o",
)
private val assetTypeCodes = mapOf("static" to "s", "vast" to "va", "vendor" to "ve")

/** Break start on the wire: the break event, else the start in milliseconds, else the trigger event. */
private fun wireBreakStart(brk: Break): String {
  brk.breakEvent?.let { return it }
  // A numeric start is scaled to milliseconds and rounded, e.g. 12.3456 becomes 12346; other start
  // values are sent as their string form.
  return when (val start = brk.start) {
    is Number -> (start.toDouble() * 1000.0).roundToLong().toString()
    is EventTrigger -> start.event
    else -> start.toString()
  }
}

/**
 * E.g. a format value of lshape_ad becomes la.
 */
private fun wireBreakFormat(format: BreakFormat): String =
  formatCodes[format.value] ?: format.value

/**
 * E.g. vast becomes va.
 */
private fun wireAssetType(type: String): String =
  assetTypeCodes[type] ?: type

/*
 * Turns ad playback events into break and ad reports, emitted through a handle fetched on each
 * call, and keeps a heartbeat payload current after each state change. onSessionStart fills
 * session fields that are merged first into every payload. onEvent routes each playback event to a
 * handler that updates per-break and per-ad state and emits start, end, skip, error or custom
 * events. The host's skip, abort and cut calls only record a break id, which a later ad end reads
 * to pick its end reason. Break state lives from a break begin until endBreak resets it, and every
 * emission goes through safeCall, so a missing handle drops the event and a thrown error is only
 * logged.
 */
/**
 * getHandle is called again for every emission, so a handle that appears or disappears mid-session
 * takes effect on the next call.
 */
internal class CmcdAdReporter(
    private val getHandle: () -> LensHandle?,
    private val log: (String) -> Unit
) {
    /**
     * Merged in before break and ad keys, so those override any clash; empty before onSessionStart
     * and after onSessionEnd.
     */
    private var sessionFields: Map<String, Any?> = emptyMap()

    private var breakId: String? = null
    /**
     * Timestamp of the break begin; when non-null, the first ad's start is deferred and brttf is
     * measured from it.
     */
    private var breakStartTime: Long? = null
    /**
     * Break ad duration in ms from remainingSec; the requested duration is the variant's asset
     * total, capped by it.
     */
    private var breakAdDuration: Long? = null
    private var breakRequestedDuration: Long? = null
    /**
     * True after the first ad begin of a break, so only that first ad defers its start.
     */
    private var adStarted = false
    /**
     * Per-break totals: playedAdTime adds each ad's capped duration, wallAdTime adds what was
     * actually watched; endBreak reads both.
     */
    private var playedAdTime = 0L
    private var wallAdTime = 0L

    /**
     * Start fields of the current ad, null between ads; custom events and the heartbeat reuse
     * them.
     */
    private var adFields: Map<String, Any?>? = null
    private var companionRef: CompanionRef? = null
    private var currentAssetId: String? = null
    /**
     * Vendor ads share the break's timeline, so timeupdates from any asset of the break count, and
     * vendorOffset (maxPlayhead at ad begin) is subtracted. Example: offset 30.0 and currentTime
     * 42.5 give an ad playhead of 12.5.
     */
    private var vendorAsset = false
    private var vendorOffset = 0.0
    private var maxPlayhead = 0.0
    private var pendingStart: PendingAdStart? = null

    /**
     * Largest ad-relative playhead in seconds; it never moves backwards within an ad.
     */
    private var adPlayhead = 0.0
    private var assetDuration: Double? = null
    private var isVast = false
    private var vastDuration: Double? = null

    // Termination-reason attribution flags (one-per-reason). Set by the host
    // when a break ends via a non-completion path; consumed in onAdEnd to
    // pick `ader`. Cleared by `resetState`.
    private var skippedBreakId: String? = null
    // An aborted break: its ads end with `a` rather than `c`.
    private var abortedBreakId: String? = null
    // A pending cut: consumed by the next ad end of that break, which reports `a`.
    private var cutBreakId: String? = null
    /**
     * Set by an ad-sourced error; that asset's next end reports "e", and finishAd clears it once
     * that asset ends.
     */
    private var errorAssetId: String? = null
    /**
     * Survives resetState, so late end events for a break closed by onSessionEnd are dropped until
     * the next break begins.
     */
    private var lastEndedBreakId: String? = null

    fun onSessionStart(manifest: BreakManifest) {
        // Optional manifest ids are left out entirely rather than sent as null.
        sessionFields = buildMap {
            put("adv", SDK_VERSION)
            put("admv", manifest.version)
            manifest.organizationId?.let { put("adoid", it) }
            manifest.channelId?.let { put("adcid", it) }
            manifest.eventId?.let { put("adeid", it) }
        }
        sendHeartbeat()
    }

    /**
     * A null id removes the key; the heartbeat is refreshed at once in both cases.
     */
    fun updateEventId(eventId: String?) {
        sessionFields = if (eventId == null) {
            sessionFields - "adeid"
        } else {
            sessionFields + ("adeid" to eventId)
        }
        sendHeartbeat()
    }

    fun onSessionEnd() {
        val id = breakId
        if (id != null) {
            // Held start first, then the open ad ends with "a", then the break end, so reports
            // keep start-before-end order.
            flushPendingStart(null)
            adFields?.let { finishAd(it, companionRef, "a") }
            endBreak(id)
            lastEndedBreakId = id
        }
        sessionFields = emptyMap()
        resetState()
        // Called with no payload after sessionFields are emptied, clearing the heartbeat.
        safeCall("setHeartbeatPayload") { it.setHeartbeatPayload() }
    }

    /**
     * Records the id only; the next ad end of that break consumes it.
     */
    fun onSkipRequested(breakId: String) {
        skippedBreakId = breakId
    }

    fun onBreakAborted(breakId: String) {
        abortedBreakId = breakId
    }

    fun onBreakCut(breakId: String) {
        cutBreakId = breakId
    }

    fun onEvent(event: OptiViewAdsEvent) {
        // Quartile, midpoint and click events flush a held start first so it precedes them;
        // unlisted events are ignored.
        when (event) {
            is AdBreakBeginEvent -> onAdBreakBegin(event)
            is AdBeginEvent -> onAdBegin(event)
            is AdTimeupdateEvent -> onAdTimeupdate(event)
            is AdEndEvent -> onAdEnd(event)
            is AdBreakEndEvent -> onAdBreakEnd(event)
            is AdFirstQuartileEvent -> {
                flushPendingStart(null)
                sendCustomEvent(event.type.value, event.break_, event.assetId)
            }
            is AdMidpointEvent -> {
                flushPendingStart(null)
                sendCustomEvent(event.type.value, event.break_, event.assetId)
            }
            is AdThirdQuartileEvent -> {
                flushPendingStart(null)
                sendCustomEvent(event.type.value, event.break_, event.assetId)
            }
            is AdClickEvent -> {
                flushPendingStart(null)
                sendCustomEvent("adclick", event.break_, event.assetId)
            }
            is AdErrorEvent -> onAdError(event)
            else -> Unit
        }
    }

    private fun resetState() {
        // A held start is emitted without brttf rather than lost.
        flushPendingStart(null)
        breakId = null
        breakStartTime = null
        breakAdDuration = null
        breakRequestedDuration = null
        adStarted = false
        playedAdTime = 0L
        wallAdTime = 0L
        adFields = null
        companionRef = null
        currentAssetId = null
        vendorAsset = false
        vendorOffset = 0.0
        maxPlayhead = 0.0
        adPlayhead = 0.0
        assetDuration = null
        isVast = false
        vastDuration = null
        skippedBreakId = null
        abortedBreakId = null
        cutBreakId = null
        errorAssetId = null
    }

    private fun onAdBreakBegin(event: AdBreakBeginEvent) {
        // Leftover state from a break that never ended is discarded without emitting its end.
        resetState()
        lastEndedBreakId = null
        breakId = event.break_.id
        breakStartTime = event.timestamp

        // Example: remainingSec 29.9996 rounds to 30000 ms.
        val adDurationMs = (event.remainingSec * 1000.0).roundToLong()
        // Falls back to the ad duration when no variant or asset exists.
        val requestedDurationMs = findBreakDuration(event.break_, event.format, adDurationMs) ?: adDurationMs
        breakAdDuration = adDurationMs
        breakRequestedDuration = requestedDurationMs

        safeCall("abs") {
            it.emit(
                LensEventType.AD_BREAK_START,
                LensPayload(buildMap {
                    putAll(sessionFields)
                    put("brid", event.break_.id)
                    put("brst", wireBreakStart(event.break_))
                    put("brmd", (event.break_.duration * 1000.0).roundToLong())
                    put("brad", adDurationMs)
                    put("brrd", requestedDurationMs)
                    event.format?.let { put("brf", LensToken(wireBreakFormat(it))) }
                })
            )
        }
        sendHeartbeat()
    }

    private fun onAdBegin(event: AdBeginEvent) {
        flushPendingStart(null)
        val asset = event.asset
        // The first ad of a break holds its start until playback advances,
        // so the start can carry the time to first frame (brttf).
        val shouldDeferStart = !adStarted && breakStartTime != null
        adStarted = true

        val adStartFields = buildMap {
            put("brid", event.break_.id)
            put("adasid", event.assetId)
            put("adid", event.adId ?: event.assetId)
            event.podPosition?.let { put("adpos", it.toInt().toString()) }
            asset?.duration?.let { put("adasd", (it * 1000.0).roundToLong()) }
            asset?.type?.let { put("adast", LensToken(wireAssetType(it))) }
            if (asset?.interaction?.clickThrough != null) put("adcl", true)
            event.creativeId?.let { put("adgcrid", it) }
            val assetUri = asset?.uri
            // The asset uri is sent only for vendor assets that also carry an ad id.
            if (event.adId != null && assetUri != null && asset?.type == "vendor") {
                put("adgpid", assetUri)
            }
        }

        adFields = adStartFields
        companionRef = asset?.companion?.let { CompanionRef(it.id, event.assetId) }
        currentAssetId = event.assetId
        vendorAsset = asset?.type == "vendor"
        vendorOffset = if (vendorAsset) maxPlayhead else 0.0
        adPlayhead = 0.0
        assetDuration = asset?.duration
        isVast = asset?.type == "vast"
        vastDuration = null

        // Session fields come first so ad keys win on any clash.
        val assetStartPayload = sessionFields + adStartFields
        // A companion gets its own start, using its id as both asset and ad id and pointing back
        // to the parent through adpasid.
        val companionFields = asset?.companion?.let { companion ->
            buildMap {
                putAll(sessionFields)
                put("brid", event.break_.id)
                put("adasid", companion.id)
                put("adid", companion.id)
                companion.type?.let { put("adast", LensToken(wireAssetType(it))) }
                put("adcomp", true)
                put("adpasid", event.assetId)
            }
        }

        if (shouldDeferStart) {
            pendingStart = PendingAdStart(
                assetId = event.assetId,
                assetStartPayload = assetStartPayload,
                companionFields = companionFields,
                isVendor = vendorAsset,
                baseSec = vendorOffset
            )
        } else {
            sendAdStart(assetStartPayload, companionFields)
        }
        sendHeartbeat()
    }

    private fun onAdTimeupdate(event: AdTimeupdateEvent) {
        // Updated for every timeupdate, even from other assets, before filtering; this is the
        // offset the next vendor ad starts from.
        maxPlayhead = max(maxPlayhead, event.currentTime)

        val pending = pendingStart
        val openBreakStartTime = breakStartTime
        // Matches the held asset, or, for a vendor ad, any asset of the open break.
        if (
            pending != null &&
            (event.assetId == pending.assetId || (pending.isVendor && event.break_.id == breakId))
        ) {
            val baseSec = if (pending.isVendor) pending.baseSec else 0.0
            // The start goes out once playback passes its base. Example: break begin at 1000,
            // timeupdate at 1850 with currentTime 0.2 gives brttf 850.
            if (event.currentTime > baseSec && openBreakStartTime != null) {
                flushPendingStart(event.timestamp - openBreakStartTime)
            }
        }

        // Timeupdates for other assets cannot move this ad's playhead.
        if (event.assetId != currentAssetId && !(vendorAsset && event.break_.id == breakId)) {
            return
        }

        val playhead = event.currentTime - vendorOffset
        adPlayhead = max(adPlayhead, playhead)

        // Only finite positive durations replace the VAST duration.
        if (isVast && event.duration.isFinite() && event.duration > 0.0) {
            vastDuration = event.duration
        }
    }

    private fun onAdEnd(event: AdEndEvent) {
        // Drops ends for a break already closed by onSessionEnd.
        if (event.break_.id == lastEndedBreakId) return
        flushPendingStart(null)
        // Precedence is skip, error, abort, cut. Skip and cut are cleared on use, so only one ad
        // end reports them; abort stays set for every ad of that break.
        val reason = when {
            event.break_.id == skippedBreakId -> {
                skippedBreakId = null
                "s"
            }
            event.assetId == errorAssetId -> "e"
            event.break_.id == abortedBreakId -> "a"
            event.break_.id == cutBreakId -> {
                cutBreakId = null
                "a"
            }
            else -> "c"
        }
        // Minimal fields when no ad begin was recorded.
        val adFields = adFields ?: buildMap {
            put("brid", event.break_.id)
            put("adasid", event.assetId)
            put("adid", event.adId ?: event.assetId)
        }
        // The companion comes from this event's asset, not the stored reference.
        val companion = event.asset?.companion
        val companionRef = companion?.let { CompanionRef(it.id, event.assetId) }

        finishAd(adFields, companionRef, reason)
    }

    private fun onAdBreakEnd(event: AdBreakEndEvent) {
        if (event.break_.id == lastEndedBreakId) return
        flushPendingStart(null)
        // Requested duration is recomputed with the end event's format only if the begin was seen,
        // and kept when no variant exists.
        val openAdDurationMs = breakAdDuration
        if (openAdDurationMs != null) {
            val brrd = findBreakDuration(event.break_, event.format, openAdDurationMs)
            if (brrd != null) this.breakRequestedDuration = brrd
        }
        endBreak(event.break_.id)
    }

    private fun onAdError(event: AdErrorEvent) {
        // Only errors from ad playback are reported.
        if (event.source != PlaybackSource.AD) {
            return
        }
        flushPendingStart(null)
        val assetId = event.assetId
        assetId?.let { errorAssetId = it }

        safeCall("aderror") { handle ->
            val adec = if (assetId != null) adErrorCode(event.error) else "DA-BREAK-NO-PLAYABLE-ASSET"
            val vendorError = event.error as? VendorAdException
            handle.emitCustom(
                "aderror",
                LensPayload(buildMap {
                    putAll(sessionFields)
                    put("adec", adec)
                    vendorError?.let { put("adevc", it.vendorCode) }

                    val eventBreak = event.break_
                    // Full ad fields need both break and asset; otherwise whichever id is present
                    // is sent alone.
                    if (eventBreak != null && assetId != null) {
                        putAll(buildAdFields(eventBreak, assetId))
                    } else {
                        eventBreak?.let { put("brid", it.id) }
                        if (eventBreak == null && assetId != null) {
                            put("adasid", assetId)
                            put("adid", assetId)
                        }
                    }
                })
            )
        }
    }

    private fun sendCustomEvent(name: String, break_: Break, assetId: String?) {
        safeCall(name) {
            it.emitCustom(name, LensPayload(sessionFields + buildAdFields(break_, assetId)))
        }
    }

    private fun finishAd(adFields: Map<String, Any?>, companionRef: CompanionRef?, reason: String) {
        // The smaller of the declared and VAST-reported durations; example 30.0 and 29.5 give
        // 29500 ms. With neither, watched time is uncapped.
        val effectiveDuration = listOfNotNull(assetDuration, if (isVast) vastDuration else null).minOrNull()
        val maxDurationMs = effectiveDuration?.let { (it * 1000.0).roundToLong() }
        // Example: playhead 31.2 s with a 30000 ms cap reports 30000.
        val watchedMs = (adPlayhead * 1000.0).roundToLong().let { ms -> maxDurationMs?.let { minOf(ms, it) } ?: ms }

        // A skip emits its own event before the end event.
        if (reason == "s") {
            safeCall("sk") {
                it.emit(LensEventType.AD_SKIP, LensAdPayload(extra = sessionFields + adFields))
            }
        }
        safeCall("ae") {
            it.emit(
                LensEventType.AD_END,
                LensAdPayload(extra = sessionFields + adFields + mapOf(
                    "ader" to LensToken(reason),
                    "adwd" to watchedMs
                ))
            )
        }
        // The companion end shares the reason but carries no watched duration.
        if (companionRef != null) {
            safeCall("ae") {
                it.emit(
                    LensEventType.AD_END,
                    LensAdPayload(extra = buildMap {
                        putAll(sessionFields)
                        adFields["brid"]?.let { put("brid", it) }
                        put("adasid", companionRef.id)
                        put("adid", companionRef.id)
                        put("adcomp", true)
                        put("adpasid", companionRef.parentAssetId)
                        put("ader", LensToken(reason))
                    })
                )
            }
        }

        // Played credits the full duration when known. Example: skipped at 5 s of 30 s adds 30000
        // to played and 5000 to wall time.
        val playedMs = maxDurationMs ?: watchedMs
        wallAdTime += watchedMs
        playedAdTime += playedMs

        // Only per-ad state is cleared; break totals carry on to the next ad.
        this.adFields = null
        this.companionRef = null
        currentAssetId = null
        vendorAsset = false
        vendorOffset = 0.0
        adPlayhead = 0.0
        assetDuration = null
        isVast = false
        vastDuration = null
        // Compares against the ended ad's own fields, not the cleared property.
        if (errorAssetId == adFields["adasid"]) errorAssetId = null

        sendHeartbeat()
    }

    private fun endBreak(id: String) {
        val adDurationMs = breakAdDuration
        // The requested duration is capped by the break's ad duration.
        val requestedDurationMs = breakRequestedDuration?.let { if (adDurationMs != null) min(it, adDurationMs) else it }
        // Example: requested 60000, played 90000, wall 45000 give brfd 60000 and brwd 45000.
        val adWatchedMs = requestedDurationMs?.let { min(playedAdTime, it) } ?: playedAdTime
        val completedMs = min(wallAdTime, adWatchedMs)

        safeCall("abe") {
            it.emit(
                LensEventType.AD_BREAK_END,
                LensPayload(buildMap {
                    putAll(sessionFields)
                    put("brid", id)
                    adDurationMs?.let { put("brad", it) }
                    requestedDurationMs?.let { put("brrd", it) }
                    put("brfd", adWatchedMs)
                    put("brwd", completedMs)
                })
            )
        }
        // State is reset before the heartbeat, so it no longer carries brid.
        resetState()
        sendHeartbeat()
    }

    /**
     * The primary start always precedes the companion start.
     */
    private fun sendAdStart(primaryFields: Map<String, Any?>, companionFields: Map<String, Any?>?) {
        safeCall("as") {
            it.emit(LensEventType.AD_START, LensAdPayload(extra = primaryFields))
        }
        if (companionFields != null) {
            safeCall("as") {
                it.emit(LensEventType.AD_START, LensAdPayload(extra = companionFields))
            }
        }
    }

    /**
     * brttfMs is null whenever an event other than a qualifying timeupdate forces the flush.
     */
    private fun flushPendingStart(brttfMs: Long?) {
        val pending = pendingStart ?: return
        pendingStart = null
        sendAdStart(
            primaryFields = if (brttfMs != null) {
                pending.assetStartPayload + mapOf("brttf" to brttfMs)
            } else {
                pending.assetStartPayload
            },
            companionFields = pending.companionFields
        )
    }

    private fun buildAdFields(break_: Break, assetId: String?): Map<String, Any?> {
        val reusable = adFields
        // Reuses the current ad's fields when the event refers to it or to the open vendor break.
        return if ((assetId == currentAssetId || (vendorAsset && break_.id == breakId)) && reusable != null) {
            reusable
        } else {
            buildMap {
                put("brid", break_.id)
                // A null asset id is stored as a null value, not omitted.
                put("adasid", assetId)
                reusable?.get("adid")?.let { put("adid", it) }
            }
        }
    }

    /**
     * Carries the session fields plus the open break and current ad ids when present.
     */
    private fun sendHeartbeat() {
        safeCall("setHeartbeatPayload") {
            it.setHeartbeatPayload(LensPayload(buildMap {
                putAll(sessionFields)
                breakId?.let { put("brid", it) }
                adFields?.get("adid")?.let { put("adid", it) }
            }))
        }
    }

    private fun safeCall(operation: String, block: (LensHandle) -> Unit) {
        // No handle means the block is skipped silently; any Throwable from it is logged and
        // swallowed.
        val handle = getHandle() ?: return
        try {
            block(handle)
        } catch (error: Throwable) {
            log("Lens CMCD $operation failed: $error")
        }
    }

    private companion object {
        fun findBreakDuration(
            break_: Break,
            format: BreakFormat?,
            fallbackDurationMs: Long
        ): Long? {
            // Prefers the variant matching the format, else the first; no variants or no assets
            // yields null.
            val variant = break_.variants.firstOrNull { it.format == format }
                ?: break_.variants.firstOrNull()
                ?: return null

            if (variant.assets.isEmpty()) {
                return null
            }

            val durationsSec = variant.assets.map { it.duration }
            // Any missing, non-finite or non-positive asset duration falls back to the given
            // duration.
            if (durationsSec.isNotEmpty() && durationsSec.any { it == null || !it.isFinite() || it <= 0.0 }) {
                return fallbackDurationMs
            }

            // Example: assets of 15.0 and 15.0 s sum to 30000 ms, capped to a fallback of 29000.
            val seconds = durationsSec.sumOf { it ?: 0.0 }
            return min((seconds * 1000.0).roundToLong(), fallbackDurationMs)
        }
    }
}
