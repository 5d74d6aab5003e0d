/*
 * Connects a MetadataCueTracker to renderers that accept a resume-cue end resolver and leaves
 * other renderers untouched. Each resolver call asks the tracker for the end of the given break.
 */
@file:JvmName("ResumeCueEndSourceRendererKt")

package com.zalsalin.optiview.ads.sdk

import com.zalsalin.optiview.ads.core.Break
import com.zalsalin.optiview.ads.core.MetadataCueTracker

/**
 * Install MetadataCue break-end matching as the resume-cue
 * strategy's media-time source. A null tracker clears the resolver.
 */
internal fun AdRenderer.installResumeCueEndSource(tracker: MetadataCueTracker?) {
    (this as? ResumeCueEndSourceRenderer)?.setResumeCueEndResolver(
        tracker?.let { t -> { b: Break -> matchBreakEndMediaTime(t, b) } }
    )
}

private fun matchBreakEndMediaTime(tracker: MetadataCueTracker, breakInfo: Break): Double? {
    // A start that isn't a Number, or that is NaN or infinite, yields null before the tracker is
    // consulted.
    val startAt = (breakInfo.start as? Number)?.toDouble() ?: return null
    if (!startAt.isFinite()) return null
    // A match the tracker doesn't accept gives null rather than its media time.
    return tracker.breakEnd(startAt, breakInfo.duration)?.takeIf { it.accepted }?.mediaTime
}
