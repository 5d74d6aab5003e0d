package com.zalsalin.optiview.ads.core

/**
 * Client-detected viewer context that targeting expressions are evaluated against.
 *
 * All fields are optional.
 */
data class DeviceProfile(
    val deviceType: String? = null,
    val platform: String? = null,
    val os: String? = null,
    val osVersion: String? = null,
)
