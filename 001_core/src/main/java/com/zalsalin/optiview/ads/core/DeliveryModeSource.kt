package com.zalsalin.optiview.ads.core

/** What decided a delivery mode. */
enum class DeliveryModeSource(val value: String) {
    CONFIG("config"),
    MANIFEST("manifest"),
    CHANNEL_SWITCH("channel-switch"),
    EVENT_BOUNDARY("event-boundary"),
}
