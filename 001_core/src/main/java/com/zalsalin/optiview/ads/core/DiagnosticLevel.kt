package com.zalsalin.optiview.ads.core

/** Severity of a diagnostic code. */
enum class DiagnosticLevel { DEBUG, INFO, WARN, ERROR }
