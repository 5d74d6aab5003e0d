/*
 * Optional capability hints created through Builder, where null in either field means the hint was
 * not given.
 */
package com.zalsalin.optiview.lens

/**
 * Optional player-provided capabilities hint.
 */
class LensPlayerCapabilities private constructor(
    /** Whether the player renderer supports Dolby Vision */
    val dolbyVision: Boolean?,
    /** Dolby audio codecs supported by player */
    val dolbyAudioCodecs: List<String>?
) {
    /**
     * Both fields start null, so calling build without any setters yields an object whose hints
     * are all unknown.
     */
    class Builder {
        private var dolbyVision: Boolean? = null
        private var dolbyAudioCodecs: List<String>? = null

        fun dolbyVision(value: Boolean?) = apply { dolbyVision = value }
        fun dolbyAudioCodecs(value: List<String>?) = apply { dolbyAudioCodecs = value }

        fun build() = LensPlayerCapabilities(dolbyVision, dolbyAudioCodecs)
    }

    /**
     * Equality and hashing cover both fields in order, and lists compare element by element, so
     * listOf("ac3") matches any other listOf("ac3").
     */
    private fun values(): List<Any?> = listOf(dolbyVision, dolbyAudioCodecs)

    override fun equals(other: Any?): Boolean = other is LensPlayerCapabilities && values() == other.values()

    override fun hashCode(): Int = values().hashCode()

    override fun toString(): String =
        "LensPlayerCapabilities(dolbyVision=$dolbyVision, dolbyAudioCodecs=$dolbyAudioCodecs)"
}
