package com.zalsalin.optiview.ads.core

/**
 * Per-break snapback context, optionally carrying the [resumePosition].
 */
@OptiViewInternalApi
data class SnapbackContext(val resumePosition: Double? = null)
