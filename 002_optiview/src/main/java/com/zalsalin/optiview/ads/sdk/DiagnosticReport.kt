/*
 * Bundles SDK version, generation time, user agent, config summary and diagnostic events.
 */
package com.zalsalin.optiview.ads.sdk

data class DiagnosticReport(
    val sdkVersion: String,
    val generatedAt: Long,
    val userAgent: String?,
    val config: ConfigSummary,
    val diagnostics: List<DiagnosticEvent>,
)
