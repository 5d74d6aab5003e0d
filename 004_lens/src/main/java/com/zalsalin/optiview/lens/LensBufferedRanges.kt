/*
 * Holds a list of time ranges tagged with an optional track kind. The Builder takes the ranges up
 * front, so they can't be left out, and kind defaults to null. Equality compares ranges and kind
 * together, so equal ranges with different kinds are unequal.
 */
package com.zalsalin.optiview.lens

public class LensBufferedRanges private constructor(
    public val ranges: List<LensTimeRange>,
    public val kind: LensTrackKind?,
) {
    public class Builder public constructor(
        private val ranges: List<LensTimeRange>,
    ) {
        private var kind: LensTrackKind? = null

        public fun kind(`value`: LensTrackKind?): Builder {
          this.kind = value
          return this
        }

        public fun build(): LensBufferedRanges = LensBufferedRanges(ranges, kind)
    }

    private fun values(): List<Any?> = listOf(ranges, kind)

    override fun equals(other: Any?): Boolean = other is LensBufferedRanges && values() == other.values()

    override fun hashCode(): Int = values().hashCode()

    override fun toString(): String = "LensBufferedRanges(ranges=$ranges, kind=$kind)"
}
