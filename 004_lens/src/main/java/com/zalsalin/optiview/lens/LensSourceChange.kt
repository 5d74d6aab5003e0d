/*
 * Holds an immutable source-change description that only Builder can create, as the constructor is
 * private. newSession is fixed when the Builder is made, and the three strings stay null unless
 * set. equals and hashCode both use values(), so instances with the same four fields are equal and
 * hash alike.
 */
package com.zalsalin.optiview.lens

/** Arguments describing a source change. [newSession] is required. */
class LensSourceChange private constructor(
    val newSession: Boolean,
    val contentId: String?,
    val hostname: String?,
    val streamingFormat: String?
) {
    class Builder(private val newSession: Boolean) {
        private var contentId: String? = null
        private var hostname: String? = null
        private var streamingFormat: String? = null

        /**
         * Each setter returns this Builder for chaining, and a later call overwrites an earlier
         * one.
         */
        fun contentId(value: String?): Builder = apply { contentId = value }
        fun hostname(value: String?): Builder = apply { hostname = value }
        fun streamingFormat(value: String?): Builder = apply { streamingFormat = value }

        fun build(): LensSourceChange = LensSourceChange(newSession, contentId, hostname, streamingFormat)
    }

    // Field values used for equality and hashing.
    private fun values(): List<Any?> = listOf(newSession, contentId, hostname, streamingFormat)

    override fun equals(other: Any?): Boolean = other is LensSourceChange && values() == other.values()

    override fun hashCode(): Int = values().hashCode()

    override fun toString(): String =
        "LensSourceChange(newSession=$newSession, contentId=$contentId, hostname=$hostname, streamingFormat=$streamingFormat)"
}
