/*
 * Stable codes PauseAdController passes as the first diagnose argument for show, dismiss, skipped
 * break, exhaustion and resume decisions.
 */
package com.zalsalin.optiview.ads.core

/**
 * Diagnostic codes emitted by [PauseAdController].
 */
internal object PauseAdDiagnostics {
    const val SHOWN = "DA-PAUSE-AD-SHOWN"
    const val DISMISSED = "DA-PAUSE-AD-DISMISSED"
    const val NO_ASSET = "DA-PAUSE-AD-NO-ASSET"
    const val ROTATION_EXHAUSTED = "DA-PAUSE-AD-ROTATION-EXHAUSTED"
    const val RESUME_ALLOWED = "DA-PAUSE-AD-RESUME-ALLOWED"
    const val RESUME_BLOCKED = "DA-PAUSE-AD-RESUME-BLOCKED"
}
