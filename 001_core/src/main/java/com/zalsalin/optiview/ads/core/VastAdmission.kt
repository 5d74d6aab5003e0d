/*
 * Decides whether a resolved VAST creative may play for a declared break, and returns a fixed
 * diagnostic id when it is refused. The function is pure and keeps no state between calls.
 */
package com.zalsalin.optiview.ads.core

/**
 * VAST admission decision: whether a resolved VAST creative may be played
 * for a declared break, and the diagnostic id when it may not.
 *
 * Two checks run in [resolveVastAdmission]:
 *
 * 1. SSAI / stitched VAST is not supported.
 *
 * 2. Overlay and l_shape_content formats are not supported for VAST.
 */
@OptiViewInternalApi
public data class VastAdmission(
    val admitted: Boolean,
    /**
     * Diagnostic id (e.g. `DA-VAST-UNSUPPORTED-FORMAT`) when not admitted.
     * Null when admitted.
     */
    val diagnostic: String?,
)

/**
 * Resolve whether a VAST creative should be admitted.
 *
 * Inputs:
 * - [format] - declared format of the enclosing variant
 * - [ssai] - stitched variant of VAST flag, derived by the caller
 *
 * The SSAI check runs before the format check.
 */
@OptiViewInternalApi
public fun resolveVastAdmission(format: BreakFormat, ssai: Boolean): VastAdmission {
    /**
     * Because this check comes first, a stitched overlay creative reports the SSAI diagnostic, not
     * the format one.
     */
    if (ssai) {
        return VastAdmission(admitted = false, diagnostic = "DA-VAST-SSAI-UNSUPPORTED")
    }
    /**
     * Every other format, such as single, double or l_shape_ad, is admitted.
     */
    if (format == BreakFormat.OVERLAY || format == BreakFormat.LSHAPE_CONTENT) {
        return VastAdmission(admitted = false, diagnostic = "DA-VAST-UNSUPPORTED-FORMAT")
    }
    return VastAdmission(admitted = true, diagnostic = null)
}
