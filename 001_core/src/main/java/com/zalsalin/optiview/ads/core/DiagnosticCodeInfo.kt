package com.zalsalin.optiview.ads.core

/** Per-code metadata. */
data class DiagnosticCodeInfo(
    val category: DiagnosticCategory,
    val level: DiagnosticLevel,
    val meaning: String,
)
