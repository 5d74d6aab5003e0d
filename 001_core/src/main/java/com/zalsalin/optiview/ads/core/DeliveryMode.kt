package com.zalsalin.optiview.ads.core

/** How ads reach the viewer; [value] is the manifest and config string. */
enum class DeliveryMode(val value: String) {
    SGAI("sgai"),
    SSAI("ssai"),
    ;

    companion object {
        /** The mode named by [value], or null when unrecognised. */
        fun from(value: String?): DeliveryMode? = entries.firstOrNull { it.value == value }
    }
}
