/*
 * Validates an untyped manifest map and builds a BreakManifest. Structural errors throw
 * IllegalArgumentException, while channel event and slate problems are passed to callbacks
 * instead. The short overload discards slate issues. Version, timebase, breaks, delivery,
 * vendorConfiguration and adStartDelay are checked before events and slate are parsed, so the
 * callbacks fire only for manifests that passed those checks.
 */
package com.zalsalin.optiview.ads.core

class ManifestService {
  fun parseManifest(
    data: Any?,
    onEventIssue: (ChannelEventIssue) -> Unit = {},
  ): BreakManifest = parseManifest(data, onEventIssue, onSlateIssue = {})

  fun parseManifest(
    data: Any?,
    onEventIssue: (ChannelEventIssue) -> Unit,
    onSlateIssue: (SlateIssue) -> Unit,
  ): BreakManifest {
    if (data !is Map<*, *>) throw IllegalArgumentException("Invalid manifest: expected object")

    val version = data["version"] as? String
      ?: throw IllegalArgumentException("Invalid manifest: missing version")
    // Only the text before the first dot is compared, so "1.4" passes and "2.0" throws.
    if (jsParseInt(version.substringBefore('.')) != 1) {
      throw IllegalArgumentException(
        "Unsupported manifest version: $version. Supported major version: 1",
      )
    }

    // The timebase value must exactly equal the value of one Timebase entry.
    val timebase = Timebase.entries.firstOrNull { it.value == data["timebase"] }
      ?: throw IllegalArgumentException("Invalid manifest: invalid or missing timebase")

    val breaks = data["breaks"] as? List<*>
      ?: throw IllegalArgumentException("Invalid manifest: breaks must be an array")
    val delivery = validateDelivery(data["delivery"])
    val vendorConfiguration = data["vendorConfiguration"]
    if (vendorConfiguration != null && vendorConfiguration !is List<*>) {
      throw IllegalArgumentException("Invalid manifest: vendorConfiguration must be an array")
    }

    // An absent adStartDelay stays null; a present one must be a finite number of at least zero,
    // so 0 passes and -1 throws.
    val adStartDelay = data["adStartDelay"]?.let {
      val value = (it as? Number)?.toDouble()
      if (value == null || !value.isFinite() || value < 0.0) {
        throw IllegalArgumentException("Invalid manifest: adStartDelay must be a number >= 0")
      }
      value
    }

    val events = parseChannelEvents(data["events"], timebase).also {
      it.issues.forEach(onEventIssue)
    }

    val slateResolution = resolveSlate(data["slate"]).also {
      it.issue?.let(onSlateIssue)
    }

    return BreakManifest(
      version = version,
      timebase = timebase,
      breaks = breaks.map { toBreak(it) },
      polling = toPolling(data["polling"]),
      adStartDelay = adStartDelay,
      organizationId = data["organizationId"] as? String,
      channelId = data["channelId"] as? String,
      eventId = data["eventId"] as? String,
      vendorConfiguration = toVendorConfiguration(vendorConfiguration),
      delivery = delivery,
      events = events.events,
      slate = slateResolution.slate,
    )
  }
}

/*
 * Converts loosely typed decoded manifest data (maps, lists, numbers and strings) into typed
 * ad-break model objects. toManifest walks the top level and hands sections to toBreak, toPolling,
 * toVendorConfiguration and toTargeting. toBreak in turn calls toStart, toControls and toVariants,
 * and these reach toAsset, which recurses into companions. Most converters absorb bad input by
 * returning null, an empty list or a default. Only validateDelivery and toStart throw
 * IllegalArgumentException. No state is shared, so the functions can be called in any order.
 */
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
    val hasInvalidBound = osVersionObj != null &&
        ((osVersionObj["min"] != null && osVersionObj["min"] !is String) ||
        (osVersionObj["max"] != null && osVersionObj["max"] !is String))
    return Targeting(
        deviceType = obj["deviceType"]?.toString(),
        platform = obj["platform"]?.toString(),
        os = obj["os"]?.toString(),
        osVersion = if (obj.containsKey("osVersion")) OsVersionRange(
            min = osVersionObj?.get("min") as? String,
            max = osVersionObj?.get("max") as? String,
            invalid = osVersionObj == null || hasInvalidBound,
            unknownFields = customKeys,
        ) else null,
        unknownFields = obj.keys.filterIsInstance<String>()
            .filter { it !in setOf("deviceType", "platform", "os", "osVersion") }
    )
}

@Suppress("UNCHECKED_CAST")
fun toVendorConfiguration(raw: Any?): List<VendorConfiguration> {
    // Entries that are not maps, or whose type is missing or blank, are skipped. values keeps
    // every entry, including "type", with its key turned into a string.
    val arr = raw as? List<Any?> ?: return emptyList()
    return arr.mapNotNull { item ->
        val obj = item as? Map<String, Any?> ?: return@mapNotNull null
        val type = (obj["type"] as? String)?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
        VendorConfiguration(
            type = type,
            values = obj.entries.associate { "${it.key}" to it.value }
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
        variants = toVariants(obj["variants"]),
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
private fun toBreakVariant(raw: Any?): BreakVariant? {
    val obj = raw as? Map<String, Any?> ?: return null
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
private fun toAsset(raw: Any?): Asset? {
    val obj = raw as? Map<String, Any?> ?: return null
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
