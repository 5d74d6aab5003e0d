/*
 * Decides whether resuming after a pause ad must jump to the seekable end because the paused
 * position fell out of the seekable window.
 */
package com.zalsalin.optiview.ads.core

/**
 * Resolve where playback should resume after a pause ad.
 *
 * Returns [seekableEnd] when [pinnedPosition] lies before [seekableStart] (the paused position
 * has left the seekable window); otherwise null, meaning resume in place. Non-finite inputs or
 * an empty seekable range also yield null.
 */
internal fun resolvePauseResumePoint(
    pinnedPosition: Double,
    seekableStart: Double,
    seekableEnd: Double,
): Double? {
    // Non-finite guard: NaN/±Infinity must not flow into the resume position.
    if (!pinnedPosition.isFinite() || !seekableStart.isFinite() || !seekableEnd.isFinite()) return null

    // No seekable range available: resume in place.
    if (seekableEnd <= seekableStart) return null

    // Paused position still seekable: resume in place.
    if (pinnedPosition >= seekableStart) return null

    // Example: pinned 40 in window 60 to 120 returns 120; pinned 70 would return null.
    return seekableEnd
}
