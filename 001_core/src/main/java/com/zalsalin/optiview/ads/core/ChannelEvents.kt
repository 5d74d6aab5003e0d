/*
 * Turns a raw manifest `events` value into validated wall-clock windows, then uses a playback
 * position in epoch milliseconds to pick the window covering it and to build the effective
 * manifest from its overrides. parseChannelEvents drops each bad entry on its own and records an
 * issue keyed by the entry's id or index. The resolvers below parse the stored start/end strings
 * again with the same parseTimestampMs, so a timestamp accepted during parsing resolves to the
 * same instant later. resolveActiveEvent chooses the window, resolveEventManifest derives the
 * effective manifest and ads event id from that choice, and nextEventBoundaryMs reports when the
 * choice can next change. Apart from parsing, every function returns null or passes the manifest
 * through unless the timebase is wallclock.
 */
package com.zalsalin.optiview.ads.core

import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter

/**
 * Parses, validates, and resolves manifest channel [ChannelEvent]s.
 *
 * A malformed window must never fail the manifest: invalid individual [ChannelEvent]s are
 * dropped (recorded as a [ChannelEventIssue]) and valid sibling events are kept.
 */

// Strict ISO-8601 date-time shape (zone/offset required, optional fractional seconds), checked
// before the lenient JVM parse.
private val TIMESTAMP_PATTERN = Regex(
    """\d{4}-\d{2}-\d{2}T\d{2}:\d{2}:\d{2}(?:\.\d+)?(?:Z|[+-]\d{2}:\d{2})""",
)

/** Parse an ISO-8601 timestamp (zone/offset required) to epoch millis, or null. */
private fun parseTimestampMs(s: String?): Long? {
    // The regex runs first, so a value without seconds or without a `Z` or `±hh:mm` offset returns
    // null even where the JVM parser would accept it.
    if (s == null || !TIMESTAMP_PATTERN.matches(s)) return null
    return try {
        // The regex still admits impossible field values such as month 13, so this call can throw;
        // the catch turns that into null. Converting to an instant puts windows with different
        // offsets on one comparable axis.
        OffsetDateTime.parse(s, DateTimeFormatter.ISO_DATE_TIME).toInstant().toEpochMilli()
    } catch (_: Throwable) {
        null
    }
}

/**
 * Parse + validate the raw manifest `events` value into valid [ChannelEvent]s, recording an
 * issue per skipped event. Returns null events for a non-array (ignored whole).
 */
fun parseChannelEvents(raw: Any?, timebase: Timebase): ParsedChannelEvents {
    // An absent value yields null events and no issues. Because this check comes first, an absent
    // value on a non-wallclock manifest produces no issue.
    if (raw == null) return ParsedChannelEvents(null, emptyList())
    // Windows are wall-clock instants, so on any other timebase the whole value is ignored with a
    // single issue.
    if (timebase != Timebase.WALLCLOCK) {
        return ParsedChannelEvents(
            null,
            listOf(
                ChannelEventIssue(
                    key = "non-wallclock",
                    message = "Ignored events because the manifest timebase is not wallclock.",
                    context = mapOf("timebase" to timebase.value),
                ),
            ),
        )
    }
    if (raw !is List<*>) {
        return ParsedChannelEvents(
            null,
            listOf(
                ChannelEventIssue(
                    key = "not-array",
                    message = "Ignored events because the value is not an array.",
                    context = emptyMap(),
                ),
            ),
        )
    }

    val events = mutableListOf<ChannelEvent>()
    val issues = mutableListOf<ChannelEventIssue>()

    // The key is built from the id when it is known and from the index otherwise. For example, a
    // nameless entry at index 2 gives "2:missing-id", and an entry with id "a" and bad times gives
    // "a:invalid-time". Duplicate ids with the same fault give equal keys.
    fun addIssue(eventId: String?, index: Int, reason: String, message: String) {
        issues.add(
            ChannelEventIssue(
                key = "${eventId ?: index}:$reason",
                message = message,
                context = buildMap {
                    if (eventId != null) put("eventId", eventId)
                    put("index", index)
                },
            ),
        )
    }

    raw.forEachIndexed { index, value ->
        val obj = value as? Map<*, *> ?: emptyMap<String, Any?>()
        val id = (obj["id"] as? String)?.takeIf { it.isNotBlank() }
        if (id == null) {
            addIssue(null, index, "missing-id", "Ignored event without a non-empty id.")
            return@forEachIndexed
        }
        val start = obj["start"] as? String
        val end = obj["end"] as? String
        val startMs = parseTimestampMs(start)
        val endMs = parseTimestampMs(end)
        if (startMs == null || endMs == null) {
            addIssue(id, index, "invalid-time", "Ignored event with an invalid start or end timestamp.")
            return@forEachIndexed
        }
        // An end equal to the start is rejected as well, so zero-length windows never pass.
        if (endMs <= startMs) {
            addIssue(id, index, "invalid-range", "Ignored event whose end is not after its start.")
            return@forEachIndexed
        }
        val adStartDelay = (obj["adStartDelay"] as? Number)?.toDouble()
        // Checking the raw value tells absent from malformed. A missing delay stays null and is
        // later inherited, but a string "5" casts to null while the raw value is non-null, so it
        // is rejected. NaN, infinities and negative values are rejected too.
        if (obj["adStartDelay"] != null &&
            (adStartDelay == null || !adStartDelay.isFinite() || adStartDelay < 0)
        ) {
            addIssue(id, index, "invalid-ad-start-delay", "Ignored event with an invalid adStartDelay.")
            return@forEachIndexed
        }
        // Only an IllegalArgumentException from validateDelivery becomes an issue; any other
        // exception escapes parseChannelEvents.
        val deliveryRules = try {
            obj["delivery"]?.let { validateDelivery(it) }
        } catch (_: IllegalArgumentException) {
            addIssue(id, index, "invalid-delivery", "Ignored event with invalid delivery rules.")
            return@forEachIndexed
        }
        val rawVendor = obj["vendorConfiguration"]
        // Only the outer list shape is checked here; the elements are handed to
        // toVendorConfiguration unchanged.
        if (rawVendor != null && rawVendor !is List<*>) {
            addIssue(id, index, "invalid-vendor-configuration", "Ignored event with invalid vendorConfiguration.")
            return@forEachIndexed
        }

        events.add(
            ChannelEvent(
                id = id,
                start = checkNotNull(start),
                end = checkNotNull(end),
                adStartDelay = adStartDelay,
                delivery = deliveryRules,
                vendorConfiguration = rawVendor?.let { toVendorConfiguration(it) },
            ),
        )
    }

    return ParsedChannelEvents(events, issues)
}

/**
 * The highest-index active event covering [positionMs] (last listed wins on overlap), or null
 * when none covers it / the manifest is not wallclock.
 */
fun resolveActiveEvent(manifest: BreakManifest, positionMs: Long): ChannelEvent? {
    if (manifest.timebase != Timebase.WALLCLOCK) return null
    val events = manifest.events ?: return null
    // Walking backwards makes the later entry win on overlap. With A covering 0–100 and B covering
    // 50–150, position 60 resolves to B.
    for (i in events.indices.reversed()) {
        val event = events[i]
        val startMs = parseTimestampMs(event.start)
        val endMs = parseTimestampMs(event.end)
        // Events passed in without going through parsing may hold bad times; they are skipped
        // rather than failing the lookup.
        if (startMs == null || endMs == null) continue
        if (endMs <= startMs) continue
        // Windows are half-open. For start 1000 and end 2000, position 1999 is inside and 2000 is
        // not.
        if (positionMs < startMs || positionMs >= endMs) continue
        return event
    }
    return null
}

/**
 * Overlay the active event's overrides onto the inherited manifest, resolving the effective
 * event id:
 *  - `manifest.events == null` → pass-through → `manifest.eventId`.
 *  - no active event → null, with the top-level `eventId` stripped.
 *  - active event → the event's own id.
 */
fun resolveEventManifest(manifest: BreakManifest, positionMs: Long): ResolvedEventManifest {
    val active = resolveActiveEvent(manifest, positionMs)
    val adsEventId: String? = when {
        manifest.events == null -> manifest.eventId
        active != null -> active.id
        else -> null
    }
    if (active == null) {
        return ResolvedEventManifest(
            if (manifest.events != null) manifest.copy(eventId = null) else manifest,
            adsEventId,
        )
    }
    return ResolvedEventManifest(
        manifest.copy(
            adStartDelay = active.adStartDelay ?: manifest.adStartDelay,
            delivery = active.delivery ?: manifest.delivery,
            vendorConfiguration = active.vendorConfiguration ?: manifest.vendorConfiguration,
            eventId = active.id,
        ),
        active.id,
    )
}

/** Earliest event start/end strictly after [positionMs], or null. */
fun nextEventBoundaryMs(manifest: BreakManifest, positionMs: Long): Long? {
    if (manifest.timebase != Timebase.WALLCLOCK) return null
    // Starts and ends go into one pool and unparseable ones are dropped. Position 1500 with
    // windows 1000–2000 and 1800–3000 gives candidates 2000, 1800 and 3000, so the result is 1800.
    val boundaries = (manifest.events ?: emptyList()).flatMap {
        listOf(parseTimestampMs(it.start), parseTimestampMs(it.end))
    }.filterNotNull().filter { it > positionMs }
    return boundaries.minOrNull()
}
