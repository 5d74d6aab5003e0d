/*
 * Describes one rendition. Its id and bitrate are required and go to the Builder constructor,
 * while eight further values, such as codecs, dimensions, frame rate, video range and channel
 * count, default to null. The private constructor leaves Builder.build as the only way to create
 * an instance, and setters return the same builder so calls chain. Equality, hashing and toString
 * cover all ten fields.
 */
package com.zalsalin.optiview.lens

/** Available video rendition metadata. */
class LensRendition private constructor(
    val id: String,
    val bitrate: Long,
    val averageBitrate: Long?,
    val combinedBitrate: Boolean?,
    val codecs: String?,
    val width: Int?,
    val height: Int?,
    val frameRate: Double?,
    val videoRange: LensVideoRange?,
    val channels: Int?,
) {
    class Builder(
        private val id: String,
        private val bitrate: Long,
    ) {
        /**
         * Optional values stay null until set; a setter called with null clears an earlier value.
         */
        private var averageBitrate: Long? = null
        private var combinedBitrate: Boolean? = null
        private var codecs: String? = null
        private var width: Int? = null
        private var height: Int? = null
        private var frameRate: Double? = null
        private var videoRange: LensVideoRange? = null
        private var channels: Int? = null

        fun averageBitrate(value: Long?) = apply { averageBitrate = value }
        fun combinedBitrate(value: Boolean?) = apply { combinedBitrate = value }
        fun codecs(value: String?) = apply { codecs = value }
        fun width(value: Int?) = apply { width = value }
        fun height(value: Int?) = apply { height = value }
        fun frameRate(value: Double?) = apply { frameRate = value }
        fun videoRange(value: LensVideoRange?) = apply { videoRange = value }
        fun channels(value: Int?) = apply { channels = value }

        /**
         * Copies the builder's values at call time with no validation, so a zero or negative
         * bitrate or a missing width or height passes through unchanged.
         */
        fun build(): LensRendition = LensRendition(
            id = id,
            bitrate = bitrate,
            averageBitrate = averageBitrate,
            combinedBitrate = combinedBitrate,
            codecs = codecs,
            width = width,
            height = height,
            frameRate = frameRate,
            videoRange = videoRange,
            channels = channels,
        )
    }

    // All fields, used for equality and hashing.
    private fun values(): List<Any?> = listOf(
        id,
        bitrate,
        averageBitrate,
        combinedBitrate,
        codecs,
        width,
        height,
        frameRate,
        videoRange,
        channels,
    )

    /**
     * Two renditions are equal only when all ten values match in order, so a matching id alone
     * does not make them equal.
     */
    override fun equals(other: Any?): Boolean = other is LensRendition && values() == other.values()

    override fun hashCode(): Int = values().hashCode()

    override fun toString(): String =
        "LensRendition(id=$id, bitrate=$bitrate, averageBitrate=$averageBitrate, " +
            "combinedBitrate=$combinedBitrate, codecs=$codecs, width=$width, height=$height, " +
            "frameRate=$frameRate, videoRange=$videoRange, channels=$channels)"
}
