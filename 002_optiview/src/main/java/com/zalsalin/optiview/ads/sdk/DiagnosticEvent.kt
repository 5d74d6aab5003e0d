/*
 * Describes one diagnostic entry: severity level, code, category, message and an optional map of
 * extra context values.
 */
package com.zalsalin.optiview.ads.sdk

import com.zalsalin.optiview.ads.core.DiagnosticCategory
import com.zalsalin.optiview.ads.core.DiagnosticLevel

data class DiagnosticEvent(
    val ts: Long,
    val level: DiagnosticLevel,
    val code: String,
    val category: DiagnosticCategory,
    val message: String,
    val context: Map<String, Any?>? = null,
)
