package com.zalsalin.optiview.ads.core

/**
 * Exception representing a vendor SDK-related error during ad playback.
 *
 * @property vendorCode The vendor identifier
 */
class VendorAdException(
    message: String,
    val vendorCode: String,
    code: String = "DA-AD-PLAYBACK-ERROR"
) : AdException(message, code)
