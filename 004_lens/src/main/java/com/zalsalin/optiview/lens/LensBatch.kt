/*
 * Holds two optional batching limits: an event count and a delay in milliseconds. Both are set
 * through a chained Builder and default to null. Nothing checks their range, so zero or negative
 * values pass through as given. Equality, hashing and toString all work from the two values in a
 * fixed order.
 */
package com.zalsalin.optiview.lens

/** Buffered delivery settings. */
public class LensBatch private constructor(
    public val maxEvents: Int?,
    public val maxDelayMs: Long?,
) {
    public class Builder public constructor() {
        private var maxEvents: Int? = null
        private var maxDelayMs: Long? = null

        public fun maxEvents(`value`: Int?): Builder {
          this.maxEvents = value
          return this
        }

        public fun maxDelayMs(`value`: Long?): Builder {
          this.maxDelayMs = value
          return this
        }

        public fun build(): LensBatch = LensBatch(maxEvents, maxDelayMs)
    }

    /**
     * Both instances list the fields in the same order, so equals and hashCode compare them
     * position by position.
     */
    private fun values(): List<Any?> = listOf(maxEvents, maxDelayMs)

    override fun equals(other: Any?): Boolean = other is LensBatch && values() == other.values()

    override fun hashCode(): Int = values().hashCode()

    override fun toString(): String = "LensBatch(maxEvents=$maxEvents, maxDelayMs=$maxDelayMs)"
}
