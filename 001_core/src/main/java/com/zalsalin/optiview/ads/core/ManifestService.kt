/*
 * Validates an untyped manifest map and builds a BreakManifest. Structural errors throw
 * IllegalArgumentException, while channel event and slate problems are passed to callbacks
 * instead. The short overload discards slate issues. Version, timebase, breaks, delivery,
 * vendorConfiguration and adStartDelay are checked before events and slate are parsed, so the
 * callbacks fire only for manifests that passed those checks.
 */
package com.zalsalin.optiview.ads.core

internal class ManifestService {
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
      breaks = breaks.map { it.toBreak() },
      polling = toPolling(data["polling"]),
      adStartDelay = adStartDelay,
      organizationId = data["organizationId"] as? String,
      channelId = data["channelId"] as? String,
      eventId = data["eventId"] as? String,
      vendorConfiguration = vendorConfiguration.toVendorConfiguration(),
      delivery = delivery,
      events = events.events,
      slate = slateResolution.slate,
    )
  }
}
