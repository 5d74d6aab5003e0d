/*
 * Holds a backend choice and a lifecycle-flush flag. The Builder takes the backend in its
 * constructor, so every instance has one. Equality, hashing and toString cover both fields.
 */
package com.zalsalin.optiview.lens

public class LensConfigureOptions private constructor(
    public val backend: LensBackend,
    public val lifecycleFlush: Boolean,
) {
    public class Builder public constructor(
        private val backend: LensBackend,
    ) {
        /**
         * Defaults to true, so only an explicit lifecycleFlush(false) gives false.
         */
        private var lifecycleFlush: Boolean = true

        public fun lifecycleFlush(`value`: Boolean): Builder {
          this.lifecycleFlush = value
          return this
        }

        public fun build(): LensConfigureOptions = LensConfigureOptions(backend, lifecycleFlush)
    }

    private fun values(): List<Any?> = listOf(backend, lifecycleFlush)

    override fun equals(other: Any?): Boolean = other is LensConfigureOptions && values() == other.values()

    override fun hashCode(): Int = values().hashCode()

    override fun toString(): String = "LensConfigureOptions(backend=$backend, lifecycleFlush=$lifecycleFlush)"
}
