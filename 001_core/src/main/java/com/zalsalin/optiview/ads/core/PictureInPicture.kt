/*
 * Decides how a break's layout changes in a Picture-in-Picture window, where the two formatting
 * checks never both apply. LSHAPE_CONTENT is not collapsed to SINGLE; it keeps its format and only
 * its backdrop is dropped. A null declared format never triggers either check, and
 * effectiveBreakFormat then passes the null through. Outside PiP every format is returned as
 * declared.
 */
package com.zalsalin.optiview.ads.core

/**
 * Whether [declared], played in a Picture-in-Picture window, collapses to a full
 * [BreakFormat.SINGLE]. This holds for DOUBLE, LSHAPE_AD and OVERLAY breaks.
 */
@OptiViewInternalApi
fun pipOverridesFormat(declared: BreakFormat?, pictureInPicture: Boolean): Boolean =
    pictureInPicture && declared != null && declared in pipOverrideFormats

/**
 * Whether the backdrop of an `LSHAPE_CONTENT` break is suppressed in the PiP window.
 */
@OptiViewInternalApi
fun pipSuppressesBackdrop(declared: BreakFormat?, pictureInPicture: Boolean): Boolean =
    pictureInPicture && declared == BreakFormat.LSHAPE_CONTENT

/**
 * The format a break actually plays with, given the original [declared] format and
 * whether playback is in Picture-in-Picture. Collapses to SINGLE in PiP (see
 * [pipOverridesFormat]); otherwise the declared format is returned unchanged.
 */
@OptiViewInternalApi
fun effectiveBreakFormat(declared: BreakFormat?, pictureInPicture: Boolean): BreakFormat? =
    if (pipOverridesFormat(declared, pictureInPicture)) BreakFormat.SINGLE else declared

/** Convenience for a [Break], resolving the declared format first. */
@OptiViewInternalApi
fun effectiveBreakFormat(brk: Break, pictureInPicture: Boolean): BreakFormat? =
    effectiveBreakFormat(resolveBreakFormat(brk), pictureInPicture)

/**
 * This set is the only input that decides which formats collapse in PiP. SINGLE and LSHAPE_CONTENT
 * are not in it, so they pass through effectiveBreakFormat unchanged.
 */
private val pipOverrideFormats = setOf(BreakFormat.DOUBLE, BreakFormat.LSHAPE_AD, BreakFormat.OVERLAY)
