/*
 * Describes a media source as five optional values, all null by default, built through a chained
 * Builder because the constructor is private. Equality and hashing compare the five values as a
 * list, so two sources with the same url, contentId, mimeType, autoplay and preload are equal.
 */
package com.zalsalin.optiview.lens

class LensPlayerSource private constructor(
    val url: String?,
    val contentId: String?,
    val mimeType: String?,
    val autoplay: Boolean?,
    val preload: LensPreload?,
) {
    class Builder {
        private var url: String? = null
        private var contentId: String? = null
        private var mimeType: String? = null
        private var autoplay: Boolean? = null
        private var preload: LensPreload? = null

        fun url(value: String?) = apply { url = value }
        fun contentId(value: String?) = apply { contentId = value }
        fun mimeType(value: String?) = apply { mimeType = value }
        fun autoplay(value: Boolean?) = apply { autoplay = value }
        fun preload(value: LensPreload?) = apply { preload = value }

        /**
         * Reads the builder's fields at call time, so building again after another setter call
         * yields a different source.
         */
        fun build(): LensPlayerSource = LensPlayerSource(url, contentId, mimeType, autoplay, preload)
    }

    // All fields, used for equality and hashing.
    private fun values(): List<Any?> = listOf(url, contentId, mimeType, autoplay, preload)

    override fun equals(other: Any?): Boolean = other is LensPlayerSource && values() == other.values()

    override fun hashCode(): Int = values().hashCode()

    override fun toString(): String =
        "LensPlayerSource(url=$url, contentId=$contentId, mimeType=$mimeType, autoplay=$autoplay, preload=$preload)"
}
