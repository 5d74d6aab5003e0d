/*
 * Options for joining a namespace; @JvmOverloads lets Java callers omit trailing defaulted
 * arguments, like heartbeatMs.
 */
package com.zalsalin.optiview.lens

data class LensJoinOptions @JvmOverloads constructor(
    val namespace: String,
    val destinations: List<LensDestination> = emptyList(),
    val consent: LensConsent = LensConsent.GRANTED,
    val strict: Boolean = false,
    val heartbeatMs: Long = 30000,
    val player: Any? = null,
    val batch: LensBatch? = null,
)
