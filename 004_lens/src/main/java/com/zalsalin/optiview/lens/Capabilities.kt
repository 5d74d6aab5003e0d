/*
 * Turns decoder probe results into capability flags. Each probe is guarded separately, so a
 * throwing probe nulls only its own flag while the other is still reported.
 */
package com.zalsalin.optiview.lens

internal const val DOLBY_VISION_TYPE = "video/dolby-vision"
private val DOLBY_VISION_PROFILES = setOf(32, 256)
private val AUDIO = mapOf(
    "ac-3" to "audio/ac3",
    "ec-3" to "audio/eac3",
    "ec-3-joc" to "audio/eac3-joc",
    "ac-4" to "audio/ac4",
)

/**
 * Build the capability flags from the device's decoders. A probe that throws
 * leaves its flag null; without probes no flag is set.
 */
public fun detectCapabilities(probes: DecoderProbes?): LensPlayerCapabilities {
    if (probes == null) return LensPlayerCapabilities.Builder().build()
    val dv = try {
        // True when at least one reported profile is 32 or 256; an empty profile set gives false,
        // not null.
        probes.dolbyVisionProfiles().any { it in DOLBY_VISION_PROFILES }
    } catch (e: Exception) {
        null
    }
    val audio = try {
        val types = probes.decoderTypes()
        // For example, decoder types containing audio/eac3 and audio/ac4 yield [ec-3, ac-4], kept
        // in the map's declared order.
        AUDIO.filter { it.value in types }.keys.toList()
    } catch (e: Exception) {
        null
    }
    return LensPlayerCapabilities.Builder()
        .dolbyVision(dv)
        .dolbyAudioCodecs(audio)
        .build()
}
