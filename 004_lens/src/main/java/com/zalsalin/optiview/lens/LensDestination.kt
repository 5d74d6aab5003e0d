/*
 * Describes one destination: a required URL plus an optional filter, a wire format, batch settings
 * and a heartbeat flag. The Builder takes the URL in its constructor and sets the rest through
 * chained setters. Each build() call copies the builder's current values into a new instance, so
 * later setter calls don't change instances already built. Equality and hashing cover all five
 * fields, and the nested LensDestinationFilter and LensBatch take part through their own
 * value-based equals.
 */
package com.zalsalin.optiview.lens

/** A single emission destination. */
public class LensDestination private constructor(
    public val url: String,
    public val filter: LensDestinationFilter?,
    public val format: LensFormat,
    public val batch: LensBatch?,
    public val heartbeat: Boolean?,
) {
    public class Builder public constructor(
        private val url: String,
    ) {
        private var filter: LensDestinationFilter? = null

        private var format: LensFormat = LensFormat.CMCD

        private var batch: LensBatch? = null

        /**
         * Null means no heartbeat preference was given, which is kept apart from an explicit
         * false.
         */
        private var heartbeat: Boolean? = null

        public fun filter(`value`: LensDestinationFilter?): Builder {
          this.filter = value
          return this
        }

        /** Wire format. Default CMCD. */
        public fun format(`value`: LensFormat): Builder {
          this.format = value
          return this
        }

        public fun batch(`value`: LensBatch?): Builder {
          this.batch = value
          return this
        }

        public fun heartbeat(`value`: Boolean?): Builder {
          this.heartbeat = value
          return this
        }

        public fun build(): LensDestination = LensDestination(url, filter, format, batch, heartbeat)
    }

    private fun values(): List<Any?> = listOf(url, filter, format, batch, heartbeat)

    override fun equals(other: Any?): Boolean = other is LensDestination && values() == other.values()

    override fun hashCode(): Int = values().hashCode()

    override fun toString(): String =
        "LensDestination(url=$url, filter=$filter, format=$format, batch=$batch, heartbeat=$heartbeat)"
}
