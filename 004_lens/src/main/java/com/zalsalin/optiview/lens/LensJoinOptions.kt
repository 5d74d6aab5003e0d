/*
 * Holds the join settings as read-only properties, which only Builder can create because the
 * constructor is private; equality, hashing and text form cover all seven fields.
 */
package com.zalsalin.optiview.lens

/**
 * Options for joining the OptiView Lens SDK.
 */
class LensJoinOptions private constructor(
    val namespace: String,
    val destinations: List<LensDestination>,
    val consent: LensConsent,
    val strict: Boolean,
    val heartbeatMs: Long,
    val player: Any?,
    val batch: LensBatch?
) {
    /**
     * Namespace is the only required value; every other setting has a default, and setters may run
     * in any order because each returns the same builder.
     */
    class Builder(private val namespace: String) {
        private var destinations: List<LensDestination> = emptyList()
        private var consent: LensConsent = LensConsent.GRANTED
        private var strict = false
        /**
         * The heartbeat defaults to 30000 ms, and any value given is stored as is.
         */
        private var heartbeatMs = DEFAULT_HEARTBEAT_MS
        private var player: Any? = null
        private var batch: LensBatch? = null

        fun destinations(value: List<LensDestination>) = apply { destinations = value }
        fun consent(value: LensConsent) = apply { consent = value }
        fun strict(value: Boolean) = apply { strict = value }
        fun heartbeatMs(value: Long) = apply { heartbeatMs = value }
        fun player(value: Any?) = apply { player = value }
        fun batch(value: LensBatch?) = apply { batch = value }

        fun build() = LensJoinOptions(
            namespace = namespace,
            destinations = destinations,
            consent = consent,
            strict = strict,
            heartbeatMs = heartbeatMs,
            player = player,
            batch = batch
        )
    }

    /**
     * equals and hashCode share this fixed-order list, so they stay consistent: two options built
     * with the same values are equal, and player is compared by its own equals.
     */
    private fun values(): List<Any?> =
        listOf(namespace, destinations, consent, strict, heartbeatMs, player, batch)

    override fun equals(other: Any?): Boolean = other is LensJoinOptions && values() == other.values()

    override fun hashCode(): Int = values().hashCode()

    override fun toString(): String =
        "LensJoinOptions(namespace=$namespace, destinations=$destinations, consent=$consent, strict=$strict, heartbeatMs=$heartbeatMs, player=$player, batch=$batch)"
}
