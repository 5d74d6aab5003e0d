/*
 * Holds optional session-start overrides as an immutable value that only Builder can create.
 * Builder's constructor takes no arguments, so every field may be null. equals and hashCode both
 * use values(), so two builds with the same four fields compare equal and hash alike.
 */
package com.zalsalin.optiview.lens

/** Optional overrides for starting a session. */
class LensStartSessionOptions private constructor(
    val sessionId: String?,
    val contentId: String?,
    val streamingFormat: String?,
    val streamType: String?
) {
    class Builder {
        private var sessionId: String? = null
        private var contentId: String? = null
        private var streamingFormat: String? = null
        private var streamType: String? = null

        fun sessionId(value: String?): Builder = apply { sessionId = value }
        fun contentId(value: String?): Builder = apply { contentId = value }
        fun streamingFormat(value: String?): Builder = apply { streamingFormat = value }
        fun streamType(value: String?): Builder = apply { streamType = value }

        /**
         * build can run more than once, and later setter calls change only later builds, not
         * instances already returned.
         */
        fun build(): LensStartSessionOptions =
            LensStartSessionOptions(sessionId, contentId, streamingFormat, streamType)
    }

    // Field values used for equality and hashing.
    private fun values(): List<Any?> = listOf(sessionId, contentId, streamingFormat, streamType)

    override fun equals(other: Any?): Boolean = other is LensStartSessionOptions && values() == other.values()

    override fun hashCode(): Int = values().hashCode()

    override fun toString(): String =
        "LensStartSessionOptions(sessionId=$sessionId, contentId=$contentId, streamingFormat=$streamingFormat, streamType=$streamType)"
}
