/*
 * Builds the stitcher's HLS master URL from StitcherMasterUrlParams. The base URL is checked, cut
 * at any fragment and given a query string whose keys and values are percent-encoded byte by byte
 * by encodeComponent.
 */
package com.zalsalin.optiview.ads.core

import kotlin.text.Charsets

// RFC 3986 unreserved characters: left unencoded; everything else is percent-encoded.
private const val UNRESERVED =
    "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~"

private fun encodeComponent(s: String): String {
    val sb = StringBuilder()
    for (byte in s.toByteArray(Charsets.UTF_8)) {
        // Each UTF-8 byte is read as its unsigned value, so bytes of 0x80 and above become chars
        // that are not in UNRESERVED and are always escaped; for example, a space gives %20 and é
        // gives %C3%A9.
        val c = (byte.toInt() and 0xff).toChar()
        if (UNRESERVED.indexOf(c) >= 0) {
            sb.append(c)
        } else {
            sb.append('%')
            sb.append(String.format("%02X", byte.toInt() and 0xff))
        }
    }
    return sb.toString()
}

/**
 * Assembles the HLS master URL: the base from {@code stitcherUrl} plus the
 * query params ({@code stream_id}, {@code max_bitrate}, extras).
 *
 * Any fragment on the base is dropped.
 *
 * @throws IllegalArgumentException when `stitcherUrl` is missing or `streamId` is missing
 */
fun buildStitcherMasterUrl(params: StitcherMasterUrlParams): String {
    require(params.stitcherUrl.isNotEmpty()) { "buildStitcherMasterUrl: stitcherUrl is required" }
    require(params.streamId.isNotEmpty()) { "buildStitcherMasterUrl: streamId is required" }

    // The fragment is cut first so that a '?' inside it is not taken as an existing query.
    val fragmentStart = params.stitcherUrl.indexOf('#')
    val base = if (fragmentStart == -1) params.stitcherUrl else params.stitcherUrl.substring(0, fragmentStart)

    val pairs = mutableListOf("stream_id=" + encodeComponent(params.streamId))
    params.maxBitrate?.let { pairs.add("max_bitrate=" + encodeComponent(it.toString())) }
    for ((key, value) in params.extraParams) {
        pairs.add(encodeComponent(key) + "=" + encodeComponent(value))
    }

    // An existing query on the base gets the new pairs appended after '&'.
    val separator = if (base.contains('?')) "&" else "?"
    return base + separator + pairs.joinToString("&")
}
