package com.zalsalin.optiview.ads.core

/**
 * A resolved slate, or the issue explaining why there is none.
 *
 * @property slate Resolved slate, or null when unresolvable or absent.
 * @property issue Why the slate was ignored; null when there was nothing to report.
 */
data class SlateResolution(val slate: Slate?, val issue: SlateIssue? = null)
