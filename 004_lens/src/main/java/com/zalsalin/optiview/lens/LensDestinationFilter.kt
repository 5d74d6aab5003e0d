/*
 * Holds optional lists of namespace and event names for a LensDestination. Both default to null,
 * and the code here keeps null apart from an empty list. No matching happens in this class.
 * Equality compares each list element by element in order, so the same names in a different order
 * are unequal.
 */
package com.zalsalin.optiview.lens

public class LensDestinationFilter private constructor(
    public val namespaces: List<String>?,
    public val events: List<String>?,
) {
    public class Builder public constructor() {
        private var namespaces: List<String>? = null
        private var events: List<String>? = null

        public fun namespaces(`value`: List<String>?): Builder {
          this.namespaces = value
          return this
        }

        public fun events(`value`: List<String>?): Builder {
          this.events = value
          return this
        }

        public fun build(): LensDestinationFilter = LensDestinationFilter(namespaces, events)
    }

    private fun values(): List<Any?> = listOf(namespaces, events)

    override fun equals(other: Any?): Boolean = other is LensDestinationFilter && values() == other.values()

    override fun hashCode(): Int = values().hashCode()

    override fun toString(): String = "LensDestinationFilter(namespaces=$namespaces, events=$events)"
}
