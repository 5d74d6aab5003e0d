/*
 * Holds an immutable snapshot of player properties, any of which may be null when its setter was
 * never called or was given null. The Builder collects values through chainable setters, and
 * build() copies them into a new instance. Equality, hashCode and toString all work from the same
 * twelve fields, so two snapshots built with the same values are interchangeable as map keys or
 * when compared.
 */
package com.zalsalin.optiview.lens

/**
 * 播放器快照属性。
 */
class LensPlayerProperties private constructor(
    val live: Boolean?,
    val lowLatency: Boolean?,
    val tracks: List<LensTrack>?,
    val targetBuffer: Double?,
    val bufferStable: Boolean?,
    val hasMediaData: Boolean?,
    val playbackRate: Double?,
    val muted: Boolean?,
    val volume: Double?,
    val visibility: LensVisibility?,
    val presentationMode: LensPresentationMode?,
    val nonRendered: Boolean?
) {
    /**
     * Every field starts as null, so `Builder().build()` yields a snapshot with all properties
     * unset.
     */
    class Builder {
        private var live: Boolean? = null
        private var lowLatency: Boolean? = null
        private var tracks: List<LensTrack>? = null
        private var targetBuffer: Double? = null
        private var bufferStable: Boolean? = null
        private var hasMediaData: Boolean? = null
        private var playbackRate: Double? = null
        private var muted: Boolean? = null
        private var volume: Double? = null
        private var visibility: LensVisibility? = null
        private var presentationMode: LensPresentationMode? = null
        private var nonRendered: Boolean? = null

        /**
         * Each setter overwrites the previous value and returns the builder, so the last call for
         * a field wins.
         */
        fun live(value: Boolean?) = apply { live = value }

        fun lowLatency(value: Boolean?) = apply { lowLatency = value }

        fun tracks(value: List<LensTrack>?) = apply { tracks = value }

        fun targetBuffer(value: Double?) = apply { targetBuffer = value }

        fun bufferStable(value: Boolean?) = apply { bufferStable = value }

        fun hasMediaData(value: Boolean?) = apply { hasMediaData = value }

        fun playbackRate(value: Double?) = apply { playbackRate = value }

        fun muted(value: Boolean?) = apply { muted = value }

        fun volume(value: Double?) = apply { volume = value }

        fun visibility(value: LensVisibility?) = apply { visibility = value }

        fun presentationMode(value: LensPresentationMode?) = apply { presentationMode = value }

        fun nonRendered(value: Boolean?) = apply { nonRendered = value }

        /**
         * Fields are passed by name, which keeps this mapping correct even if constructor
         * parameters are reordered. An instance that was already built does not change when a
         * setter is called later.
         */
        fun build(): LensPlayerProperties = LensPlayerProperties(
            live = live,
            lowLatency = lowLatency,
            tracks = tracks,
            targetBuffer = targetBuffer,
            bufferStable = bufferStable,
            hasMediaData = hasMediaData,
            playbackRate = playbackRate,
            muted = muted,
            volume = volume,
            visibility = visibility,
            presentationMode = presentationMode,
            nonRendered = nonRendered
        )
    }

    /**
     * The Doubles are compared with boxed equality, so a volume of 0.0 and a volume of -0.0 make
     * two snapshots unequal, while two NaN values count as equal.
     */
    private fun values(): List<Any?> = listOf(
        live,
        lowLatency,
        tracks,
        targetBuffer,
        bufferStable,
        hasMediaData,
        playbackRate,
        muted,
        volume,
        visibility,
        presentationMode,
        nonRendered
    )

    override fun equals(other: Any?): Boolean =
        other is LensPlayerProperties && values() == other.values()

    /**
     * Because hashCode comes from the same list as equals, equal snapshots always have equal hash
     * codes.
     */
    override fun hashCode(): Int = values().hashCode()

    /**
     * Unset fields print as "null", so an empty snapshot shows every property as null.
     */
    override fun toString(): String =
        "LensPlayerProperties(live=$live, lowLatency=$lowLatency, tracks=$tracks" +
            ", targetBuffer=$targetBuffer, bufferStable=$bufferStable, hasMediaData=$hasMediaData" +
            ", playbackRate=$playbackRate, muted=$muted, volume=$volume, visibility=" +
            "$visibility, presentationMode=$presentationMode, nonRendered=$nonRendered)"
}
