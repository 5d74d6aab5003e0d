/*
 * Chooses the preload and insertion modes for ad playback. An explicit mode string always wins.
 * Otherwise the mode is inferred from the adapter's parallel support, case-insensitive user-agent
 * patterns matched anywhere in the string, and media-source capabilities.
 */
package com.zalsalin.optiview.ads.core

private val tizenPattern = Regex("Tizen", RegexOption.IGNORE_CASE)
/**
 * The character class matches both "WebOS" and "Web0S", with a zero.
 */
private val webOsPattern = Regex("Web[0O]S", RegexOption.IGNORE_CASE)
private val vizioPattern = Regex("VIZIO", RegexOption.IGNORE_CASE)
private val smartCastPattern = Regex("SmartCast", RegexOption.IGNORE_CASE)
private val iPhonePattern = Regex("iPhone|iPod", RegexOption.IGNORE_CASE)

fun isSingleDecoderUserAgent(ua: String): Boolean {
    if (ua.isEmpty()) return false
    if (tizenPattern.containsMatchIn(ua)) return true
    if (webOsPattern.containsMatchIn(ua)) return true
    if (vizioPattern.containsMatchIn(ua)) return true
    if (smartCastPattern.containsMatchIn(ua)) return true
    return false
}

fun isSharedElementUserAgent(ua: String): Boolean {
    if (ua.isEmpty()) return false
    return iPhonePattern.containsMatchIn(ua)
}

@OptiViewInternalApi
fun resolvePreloadMode(
    mode: String,
    ua: String,
    adapterSupportsParallel: Boolean?
): PreloadMode {
    // Unrecognised mode strings fall through to detection, and a null adapterSupportsParallel
    // counts as unknown, so it does not force single-decoder.
    if (mode == "parallel") return PreloadMode.PARALLEL
    if (mode == "single-decoder") return PreloadMode.SINGLE_DECODER
    if (mode == "none") return PreloadMode.NONE
    if (adapterSupportsParallel == false) return PreloadMode.SINGLE_DECODER
    if (isSingleDecoderUserAgent(ua)) return PreloadMode.SINGLE_DECODER
    return PreloadMode.PARALLEL
}

@OptiViewInternalApi
fun resolveInsertionMode(
    mode: String,
    ua: String,
    caps: MediaSourceCapabilities
): InsertionMode {
    if (mode == "overlay") return InsertionMode.OVERLAY
    if (mode == "shared-element") return InsertionMode.SHARED_ELEMENT
    if (mode == "adaptive") return InsertionMode.ADAPTIVE
    // Any user agent other than iPhone or iPod gets OVERLAY. On those devices, native MSE also
    // gives OVERLAY, managed media source alone gives ADAPTIVE, and neither gives SHARED_ELEMENT.
    if (!isSharedElementUserAgent(ua)) return InsertionMode.OVERLAY
    if (caps.hasNativeMse) return InsertionMode.OVERLAY
    if (caps.hasManagedMediaSource) return InsertionMode.ADAPTIVE
    return InsertionMode.SHARED_ELEMENT
}
