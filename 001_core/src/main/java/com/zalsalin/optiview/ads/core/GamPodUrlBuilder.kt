/*
 * Validates a loosely typed vendor parameter map and builds a pod manifest URL from the result.
 * Parsing returns null unless the map has type "pod", a V1 or V2 version, and string network code
 * and asset key. The builder then appends a version-specific break path, the stream id and the
 * duration in milliseconds.
 */
package com.zalsalin.optiview.ads.core

import kotlin.math.ceil

private const val GAM_POD_DAI_DOMAIN = "https://dai.google.com"

@OptiViewInternalApi
fun parseGamVendorParameters(params: Any?): GamVendorParameters? {
    val bag = params as? Map<*, *> ?: return null
    if (bag["type"] != "pod") {
        return null
    }

    val eabnVersion = bag["eabnVersion"] as? String ?: return null
    if (eabnVersion != "V1" && eabnVersion != "V2") {
        return null
    }

    val networkCode = bag["networkCode"] as? String ?: return null
    val customAssetKey = bag["customAssetKey"] as? String ?: return null

    return GamVendorParameters(
        type = "pod",
        eabnVersion = eabnVersion,
        networkCode = networkCode,
        customAssetKey = customAssetKey,
    )
}

fun isGamVendorParameters(params: Any?): Boolean = parseGamVendorParameters(params) != null

@OptiViewInternalApi
fun buildGamPodUrl(
    podId: String,
    params: GamVendorParameters,
    streamId: String,
    durationSec: Double,
): String {
    val base =
        buildString {
            append(GAM_POD_DAI_DOMAIN)
            append("/linear/pods/v1/hls/network/")
            append(params.networkCode)
            append("/custom_asset/")
            append(params.customAssetKey)
        }
    // V2 addresses the break by ad_break_id, V1 by pod.
    val breakPath =
        if (params.eabnVersion == "V2") {
            "/ad_break_id/$podId.m3u8"
        } else {
            "/pod/$podId.m3u8"
        }
    // The duration rounds up to whole seconds before scaling, so 30.2 seconds becomes pd=31000.
    val durationMs = ceil(durationSec).toLong() * 1000L
    return buildString {
        append(base)
        append(breakPath)
        append("?stream_id=")
        append(streamId)
        append("&pd=")
        append(durationMs)
    }
}
