package com.zalsalin.optiview.ads.core

/**
 * Extract the Anvato payload text from a metadata cue.
 */
fun anvatoPayloadFromCue(cue: TimedMetadataCue): String? {
    // Non-blank text takes priority over binary data.
    val raw = cue.text?.trim()
    if (!raw.isNullOrEmpty()) {
        return raw
    }
    val data = cue.data ?: return null
    // Trailing zero bytes are dropped, and an empty or all-zero array gives null.
    val end = data.indexOfLast { it.toInt() != 0 }
    if (end < 0) {
        return null
    }
    val slice = data.copyOfRange(0, end + 1).toString(Charsets.UTF_8).trim()
    return slice.takeIf { it.isNotEmpty() }
}
