/*
 * Describes one declared track as an immutable value created only through Builder. Builder
 * requires id, kind and selected up front, and the six other fields default to null until set.
 * equals and hashCode both go through values(), so two tracks are equal only when all nine fields,
 * including the renditions list, are equal.
 */
package com.zalsalin.optiview.lens

/** Declared track descriptor. */
class LensTrack private constructor(
    val id: String,
    val kind: LensTrackKind,
    val selected: Boolean,
    val language: String?,
    val label: String?,
    val renditions: List<LensRendition>?,
    val partialLadder: Boolean?,
    val loadingRenditionId: String?,
    val renderedRenditionId: String?
) {
    /**
     * The required fields are constructor parameters, so a track cannot be built without them.
     * Setters return this Builder, and a later call overwrites an earlier one.
     */
    class Builder(
        private val id: String,
        private val kind: LensTrackKind,
        private val selected: Boolean
    ) {
        private var language: String? = null
        private var label: String? = null
        private var renditions: List<LensRendition>? = null
        private var partialLadder: Boolean? = null
        private var loadingRenditionId: String? = null
        private var renderedRenditionId: String? = null

        fun language(value: String?): Builder = apply { language = value }
        fun label(value: String?): Builder = apply { label = value }
        /**
         * Stores the given list reference as is, and build passes that same reference to the
         * track.
         */
        fun renditions(value: List<LensRendition>?): Builder = apply { renditions = value }
        fun partialLadder(value: Boolean?): Builder = apply { partialLadder = value }
        fun loadingRenditionId(value: String?): Builder = apply { loadingRenditionId = value }
        fun renderedRenditionId(value: String?): Builder = apply { renderedRenditionId = value }

        fun build(): LensTrack = LensTrack(
            id, kind, selected, language, label, renditions, partialLadder,
            loadingRenditionId, renderedRenditionId
        )
    }

    // Field values used for equality and hashing.
    private fun values(): List<Any?> = listOf(
        id, kind, selected, language, label, renditions, partialLadder,
        loadingRenditionId, renderedRenditionId
    )

    override fun equals(other: Any?): Boolean = other is LensTrack && values() == other.values()

    override fun hashCode(): Int = values().hashCode()

    override fun toString(): String =
        "LensTrack(id=$id, kind=$kind, selected=$selected, language=$language, label=$label, " +
            "renditions=$renditions, partialLadder=$partialLadder, loadingRenditionId=$loadingRenditionId, " +
            "renderedRenditionId=$renderedRenditionId)"
}
