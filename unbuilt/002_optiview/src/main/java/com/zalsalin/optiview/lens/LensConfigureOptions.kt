/*
 * Bundles configure settings: a required backend and a lifecycle-flush flag that defaults to true.
 */
package com.zalsalin.optiview.lens

data class LensConfigureOptions @JvmOverloads constructor(
    val backend: LensBackend,
    val lifecycleFlush: Boolean = true,
)
