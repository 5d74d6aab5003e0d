/*
 * Lists the reasons the ads channel can change; each entry carries a lowercase hyphenated string
 * in value, as detected channel switches report.
 */
package com.zalsalin.optiview.ads.core

/** Why the ads channel changed. */
enum class AdChannelChangeReason(val value: String) {
    CHANNEL_ID_ADDED("channel-id-added"),
    CHANNEL_ID_REMOVED("channel-id-removed"),
    CHANNEL_ID_CHANGED("channel-id-changed"),
    VENDOR_CONFIGURATION_CHANGED("vendor-configuration-changed"),
    TIMEBASE_CHANGED("timebase-changed"),
    EVENT_BOUNDARY("event-boundary"),
    EXTERNAL_PLAYBACK("external-playback"),
}
