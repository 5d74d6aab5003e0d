/*
 * Holds a buffer size setting that defaults to 200.
 */
package com.zalsalin.optiview.ads.sdk

data class DiagnosticsConfig(
    val bufferSize: Int = DEFAULT_DIAGNOSTICS_BUFFER_SIZE,
)
