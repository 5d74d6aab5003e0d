/*
 * Holds an immutable snapshot of player state: three required values (current time, paused, ended)
 * go to the Builder constructor, and nine optional ones default to null. The private constructor
 * makes Builder.build the only way to create one. Each setter returns the same builder so calls
 * chain, and build copies the builder's current values. Equality, hashing and toString all cover
 * all twelve fields.
 */
package com.zalsalin.optiview.lens

/** Player state snapshot. */
class LensPlayerSnapshot private constructor(
    val currentTime: Double,
    val paused: Boolean,
    val ended: Boolean,
    val playheadDateTime: Long?,
    val duration: Double?,
    val seekable: List<LensTimeRange>?,
    val buffered: List<LensBufferedRanges>?,
    val measuredThroughput: Long?,
    val droppedFrames: Long?,
    val viewWidth: Int?,
    val viewHeight: Int?,
    val capabilities: LensPlayerCapabilities?,
) {
    /** Builder for a player snapshot. */
    class Builder(
        private val currentTime: Double,
        private val paused: Boolean,
        private val ended: Boolean,
    ) {
        /**
         * Optional fields stay null unless their setter is called; passing null to a setter clears
         * a value set earlier.
         */
        private var playheadDateTime: Long? = null
        private var duration: Double? = null
        private var seekable: List<LensTimeRange>? = null
        private var buffered: List<LensBufferedRanges>? = null
        private var measuredThroughput: Long? = null
        private var droppedFrames: Long? = null
        private var viewWidth: Int? = null
        private var viewHeight: Int? = null
        private var capabilities: LensPlayerCapabilities? = null

        fun playheadDateTime(value: Long?) = apply { playheadDateTime = value }
        fun duration(value: Double?) = apply { duration = value }
        fun seekable(value: List<LensTimeRange>?) = apply { seekable = value }
        fun buffered(value: List<LensBufferedRanges>?) = apply { buffered = value }
        fun measuredThroughput(value: Long?) = apply { measuredThroughput = value }
        fun droppedFrames(value: Long?) = apply { droppedFrames = value }
        fun viewWidth(value: Int?) = apply { viewWidth = value }
        fun viewHeight(value: Int?) = apply { viewHeight = value }
        fun capabilities(value: LensPlayerCapabilities?) = apply { capabilities = value }

        /**
         * Each call creates a new snapshot from the builder's current values, so one builder can
         * produce several snapshots, and later setter calls do not change snapshots already built.
         */
        fun build(): LensPlayerSnapshot = LensPlayerSnapshot(
            currentTime = currentTime,
            paused = paused,
            ended = ended,
            playheadDateTime = playheadDateTime,
            duration = duration,
            seekable = seekable,
            buffered = buffered,
            measuredThroughput = measuredThroughput,
            droppedFrames = droppedFrames,
            viewWidth = viewWidth,
            viewHeight = viewHeight,
            capabilities = capabilities,
        )
    }

    // All fields, used for equality and hashing.
    private fun values(): List<Any?> = listOf(
        currentTime,
        paused,
        ended,
        playheadDateTime,
        duration,
        seekable,
        buffered,
        measuredThroughput,
        droppedFrames,
        viewWidth,
        viewHeight,
        capabilities,
    )

    /**
     * Compares the twelve values in order as lists, so two snapshots are equal only when every
     * field is equal, with seekable and buffered compared through List equality.
     */
    override fun equals(other: Any?): Boolean = other is LensPlayerSnapshot && values() == other.values()

    /**
     * Derived from the same list as equals, so equal snapshots always hash alike.
     */
    override fun hashCode(): Int = values().hashCode()

    override fun toString(): String =
        "LensPlayerSnapshot(currentTime=$currentTime, paused=$paused, ended=$ended, " +
            "playheadDateTime=$playheadDateTime, duration=$duration, seekable=$seekable, " +
            "buffered=$buffered, measuredThroughput=$measuredThroughput, droppedFrames=$droppedFrames, " +
            "viewWidth=$viewWidth, viewHeight=$viewHeight, capabilities=$capabilities)"
}
