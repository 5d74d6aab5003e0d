/*
 * Emits each break's warning thresholds at most once as the break approaches. The tracker is
 * itself the map from break id to thresholds already fired, so one instance must be kept across
 * calls.
 */
package com.zalsalin.optiview.ads.core

/** Remembers, per break id, which warning thresholds (in seconds) have already been emitted. */
class BreakWarningTracker : HashMap<String, MutableSet<Int>>() {

    fun check(
        breakInfo: Break,
        secondsUntil: Int,
        seconds: List<Double>,
        onWarning: ((Break, Int, Int) -> Unit)?,
    ) {
        // A break already reached, or no configured thresholds, does nothing and creates no map
        // entry.
        if (secondsUntil <= 0 || seconds.isEmpty()) return

        val emitted = getOrPut(breakInfo.id) { mutableSetOf() }
        // Thresholds are rounded, non-positive ones dropped, duplicates merged and sorted
        // ascending.
        val thresholds = seconds
            .map { jsRound(it) }
            .filter { it > 0 }
            .distinct()
            .sorted()

        for (threshold in thresholds) {
            if (emitted.contains(threshold)) continue
            // For seconds [10.0, 5.0], secondsUntil 8 fires 10 only; a later 4 fires 5. A jump
            // straight to 4 fires both, 5 first.
            if (secondsUntil <= threshold) {
                emitted.add(threshold)
                onWarning?.invoke(breakInfo, threshold, secondsUntil)
            }
        }
    }
}
