package com.zalsalin.optiview.ads.core

/** Delivery mode a session reports, including the SSB stream played during external playback. */
enum class SessionDeliveryMode(val value: String) {
    SGAI("sgai"),
    SSAI("ssai"),
    SSB("ssb"),
    ;

    companion object {
        fun of(mode: DeliveryMode): SessionDeliveryMode = when (mode) {
            DeliveryMode.SGAI -> SGAI
            DeliveryMode.SSAI -> SSAI
        }
    }
}
