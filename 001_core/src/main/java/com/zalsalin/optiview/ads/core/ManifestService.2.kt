/*
 * Converts loosely typed decoded manifest data (maps, lists, numbers and strings) into typed
 * ad-break model objects. toManifest walks the top level and hands sections to toBreak, toPolling,
 * toVendorConfiguration and toTargeting. toBreak in turn calls toStart, toControls and toVariants,
 * and these reach toAsset, which recurses into companions. Most converters absorb bad input by
 * returning null, an empty list or a default. Only validateDelivery and toStart throw
 * IllegalArgumentException. No state is shared, so the functions can be called in any order.
 */
package com.zalsalin.optiview.ads.core

/**
 * Null means the section is absent. Any other value is checked strictly, unlike the delivery
 * parsing in toManifest, which silently drops entries without a string mode.
 */
fun validateDelivery(raw: Any?): List<DeliveryRule>? {
    if (raw == null) return null
    require(raw is List<*> && raw.isNotEmpty()) {
        "Invalid manifest: delivery must be a non-empty array"
    }
    return raw.map { item ->
        val obj = item as? Map<String, Any?>
        val mode = obj?.get("mode") as? String
            ?: throw IllegalArgumentException("Invalid manifest: each delivery rule must have a string mode")
        DeliveryRule(mode, toTargeting(obj?.get("targeting")))
    }
}

fun toTargeting(raw: Any?): Targeting? {
    val obj = raw as? Map<String, Any?> ?: return null
    // If osVersion is present but not a map, osVersionObj is null and the range is still built
    // with invalid = true. For example, "osVersion": "14" yields min = null, max = null, invalid =
    // true.
    val osVersionObj = obj["osVersion"] as? Map<String, Any?>
    val customKeys = osVersionObj?.keys?.filterIsInstance<String>()
        ?.filter { it !in setOf("min", "max") } ?: emptyList()
    // A non-string bound such as "min": 14 marks the range invalid, and that bound then reads as
    // null.
    val hasInvalidErm = osVersionObj != null &&
        ((osVersionObj["min"] != null && osVersionObj["min"] !is String) ||
        (osVersionObj["max"] != null && osVersionObj["max"] !is String))
    return Targeting(
        deviceType = obj["deviceType"]?.toString(),
        platform = obj["platform"]?.toString(),
        os = obj["os"]?.toString(),
        osVersion = if (obj.containsKey("osVersion")) OsVersionRange(
            min = osVersionObj?.get("min") as? String,
            max = osVersionObj?.get("max") as? String,
            invalid = osVersionObj == null || hasInvalidErm,
            customKeys = customKeys,
        ) else null,
        customKeys = obj.keys.filterIsInstance<String>()
            .filter { it !in setOf("deviceType", "platform", "os", "osVersion") }
    )
}

@Suppress("UNCHECKED_CAST")
fun toVendorConfiguration(raw: Any?): List<VendorConfiguration> {
    // Entries that are not maps, or whose type is missing or blank, are skipped. params keeps
    // every entry, including "type", with its key turned into a string.
    val arr = raw as? List<Any?> ?: return emptyList()
    return arr.mapNotNull { item ->
        val obj = item as? Map<String, Any?> ?: return@mapNotNull null
        val type = (obj["type"] as? String)?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
        VendorConfiguration(
            type = type,
            params = obj.entries.associate { "${it.key}" to it.value }
        )
    }
}

fun toPolling(raw: Any?): Polling? {
    val obj = raw as? Map<String, Any?> ?: return null
    // Both intervals are required. If either is missing or not a number, the whole polling section
    // becomes null.
    val idle = (obj["idle"] as? Number)?.toDouble() ?: return null
    val active = (obj["active"] as? Number)?.toDouble() ?: return null
    return Polling(idle = idle, active = active)
}

/**
 * Never fails on a non-map, which falls back to id "" and duration 0.0. A malformed start can
 * still throw from toStart.
 */
fun toBreak(raw: Any?): Break {
    val obj = raw as? Map<String, Any?> ?: emptyMap()
    return Break(
        id = obj["id"] as? String ?: "",
        start = toStart(obj["start"]),
        duration = (obj["duration"] as? Number)?.toDouble() ?: 0.0,
        resumeOffset = (obj["resumeOffset"] as? Number)?.toDouble(),
        controls = toControls(obj["controls"]),
        variant = toVariants(obj["variant"]),
        position = obj["position"] as? String,
        delay = (obj["delay"] as? Number)?.toDouble()
    )
}

fun toStart(raw: Any?): Any {
    // A non-map start passes through unchanged, so a numeric 12.5 stays 12.5. A null start becomes
    // 0.0.
    val obj = raw as? Map<String, Any?> ?: return raw ?: 0.0
    val event = obj["event"] as? String
    if (obj["type"] == "event" && event != null) {
        val rawDelay = obj["delay"]
        // An absent delay stays null. A present delay must be a finite number ≥ 0, so "5" (a
        // string) or -1 throws.
        val delay = rawDelay?.let {
            val d = (it as? Number)?.toDouble()
            require(d != null && d.isFinite() && d >= 0) {
                "Invalid manifest: event trigger delay must be a number >= 0"
            }
            d
        }
        return EventTrigger(event = event, delay = delay)
    }
    throw IllegalArgumentException("Invalid manifest: break start object must be { type: \"event\", event: string }")
}

fun toControls(raw: Any?): Controls? {
    val obj = raw as? Map<String, Any?> ?: return null
    return Controls(
        skipOffset = (obj["skipOffset"] as? Number)?.toDouble(),
        snapback = obj["snapback"] as? Boolean
    )
}

/**
 * Accepts either an array of variants or a single variant object. Entries that are not maps are
 * dropped.
 */
fun toVariants(raw: Any?): List<BreakVariant> = when (raw) {
    is List<*> -> raw.mapNotNull { toBreakVariant(it) }
    is Map<*, *> -> listOfNotNull(toBreakVariant(raw))
    else -> emptyList()
}

@Suppress("UNCHECKED_CAST")
private fun toBreakVariant(o: Any?): BreakVariant? {
    val obj = o as? Map<String, Any?> ?: return null
    val formatStr = obj["format"] as? String
    return BreakVariant(
        format = BreakFormat.from(formatStr),
        assets = (obj["assets"] as? List<Any?>)?.mapNotNull { toAsset(it) } ?: emptyList(),
        position = toOverlayPosition(obj["position"]),
        size = toOverlaySize(obj["size"]),
        opacity = (obj["opacity"] as? Number)?.toDouble(),
        targeting = toTargeting(obj["targeting"]),
        rawFormat = formatStr ?: "",
        anchor = obj["anchor"] as? String
    )
}

fun toOverlayPosition(raw: Any?): OverlayPosition? {
    val obj = raw as? Map<String, Any?> ?: return null
    return OverlayPosition(
        top = (obj["top"] as? Number)?.toDouble(),
        bottom = (obj["bottom"] as? Number)?.toDouble(),
        left = (obj["left"] as? Number)?.toDouble(),
        right = (obj["right"] as? Number)?.toDouble(),
    )
}

fun toOverlaySize(raw: Any?): OverlaySize? {
    val obj = raw as? Map<String, Any?> ?: return null
    return OverlaySize(
        width = (obj["width"] as? Number)?.toDouble() ?: return null,
        height = (obj["height"] as? Number)?.toDouble() ?: return null,
    )
}

@Suppress("UNCHECKED_CAST")
private fun toAsset(o: Any?): Asset? {
    val obj = o as? Map<String, Any?> ?: return null
    // Assets without a string id are dropped, both from lists and as companions.
    val id = obj["id"] as? String ?: return null
    return Asset(
        id = id,
        type = obj["type"] as? String,
        uri = obj["uri"] as? String,
        uris = (obj["uri"] as? List<Any?>)?.mapNotNull { item ->
            val uriObj = item as? Map<String, Any?>
            AssetUri(
                value = uriObj?.get("value") as? String ?: return@mapNotNull null,
                targeting = toTargeting(uriObj?.get("targeting"))
            )
        },
        mediaType = obj["mediaType"] as? String,
        duration = (obj["duration"] as? Number)?.toDouble(),
        vendor = obj["vendor"] as? String,
        vendorParameters = (obj["vendorParameters"] as? Map<*, *>)
            ?.entries?.associate { "${it.key}" to it.value },
        assetParameters = (obj["assetParameters"] as? Map<*, *>)
            ?.entries?.mapNotNull { (k, v) ->
                if (k is String && v is String) k to v else null
            }?.toMap()?.takeIf { it.isNotEmpty() },
        companion = toAsset(obj["companion"]),
        interaction = (obj["interaction"] as? Map<*, *>)?.let { Interaction(it["clickThrough"] as? String) },
        mimeType = obj["mimeType"] as? String
    )
}

@Suppress("UNCHECKED_CAST")
fun parseAsset(raw: Any?): Asset? = toAsset(raw)

@Suppress("UNCHECKED_CAST")
fun toManifest(raw: Any?): BreakManifest {
    val obj = raw as? Map<String, Any?> ?: emptyMap()
    return BreakManifest(
        version = obj["version"] as? String ?: "1.0.0",
        timebase = Timebase.entries.find { it.value == obj["timebase"] } ?: Timebase.PTS,
        breaks = (obj["breaks"] as? List<Any?>)?.map { toBreak(it) } ?: emptyList(),
        polling = toPolling(obj["polling"]),
        adStartDelay = (obj["adStartDelay"] as? Number)?.toDouble(),
        organizationId = obj["organizationId"] as? String,
        channelId = obj["channelId"] as? String,
        eventId = obj["eventId"] as? String,
        vendorConfiguration = toVendorConfiguration(obj["vendorConfiguration"]),
        delivery = (obj["delivery"] as? List<Any?>)?.mapNotNull { item ->
            val delObj = item as? Map<String, Any?>
            DeliveryRule(
                mode = delObj?.get("mode") as? String ?: return@mapNotNull null,
                targeting = toTargeting(delObj?.get("targeting"))
            )
        }
    )
}

/**
 * Mirrors JavaScript's parseInt: takes leading digits only.
 */
fun jsParseInt(str: String): Int? = str.takeWhile { it.isDigit() }.toIntOrNull()
