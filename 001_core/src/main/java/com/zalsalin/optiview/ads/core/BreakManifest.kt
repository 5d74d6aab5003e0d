package com.zalsalin.optiview.ads.core

/** Top-level break manifest (`breaks.json`). */
public data class BreakManifest(
  val version: String,
  val timebase: Timebase,
  val breaks: List<Break>,
  val polling: Polling? = null,
  val adStartDelay: Double? = null,
  val organizationId: String? = null,
  val channelId: String? = null,
  val eventId: String? = null,
  val vendorConfiguration: List<VendorConfiguration> = emptyList(),

  /** Optional device delivery rules. */
  val delivery: List<DeliveryRule>? = null,

  /** Scheduled channel events (separate from `breaks[]`). */
  val events: List<ChannelEvent>? = null,

  /** Slate fallback definition. */
  val slate: Slate? = null,
)
