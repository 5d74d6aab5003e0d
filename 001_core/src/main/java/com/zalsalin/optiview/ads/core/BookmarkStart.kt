/*
 * Gates VOD ad breaks against a bookmark position captured once in media time. capture stores the
 * bookmark and reports it through onBookmark when it is beyond 0.5 s. check runs over pending
 * breaks: it skips those starting more than 0.5 s before the bookmark and starts at most one break
 * sitting at it. eligible lets later playback ignore skipped breaks until playback rewinds before
 * them. consumedIds and suppressedIds persist across these calls and are cleared only by reset.
 */
package com.zalsalin.optiview.ads.core

import kotlin.math.abs

/**
 * VOD bookmark-start gate.
 *
 * Breaks that start more than half a second before the captured bookmark are skipped;
 * a break sitting at the bookmark is started. Without a captured bookmark the gate is
 * inert and load/live behavior is unchanged.
 */
internal class BookmarkStart(
    private val diagnose: ((code: String, message: String, detail: Map<String, Any>) -> Unit)? = null,
    private val onBookmark: (Double) -> Unit = {}
) {
    private var bookmark: Double? = null
    private val consumedIds = mutableSetOf<String>()
    private val suppressedIds = mutableSetOf<String>()

    fun capture(value: Double, timebase: Timebase): Boolean {
        // Only the first capture counts; a later value, a non-MEDIATIME timebase, or a NaN or
        // infinite value is rejected with false.
        if (bookmark != null || timebase != Timebase.MEDIATIME || !value.isFinite()) {
            return false
        }
        bookmark = value
        if (value > 0.5) onBookmark(value)
        return true
    }

    fun reset() {
        bookmark = null
        consumedIds.clear()
        suppressedIds.clear()
    }

    fun eligible(brk: Break, from: Double): Boolean {
        // A break before the bookmark that check has not yet handled is never eligible.
        if (brk.id !in consumedIds && startsBeforeBookmark(brk)) return false
        val startTime = (brk.start as? Number)?.toDouble()
        val bookmark = bookmark
        // For example, with bookmark 100, from 40 and break start 60, both 40 < 99.5 and 40 < 60
        // hold, so seeking back before a skipped break lifts its suppression.
        val rewound = bookmark != null && startTime != null &&
            from < bookmark - 0.5 && from < startTime
        if (rewound) suppressedIds.remove(brk.id)
        return brk.id !in suppressedIds
    }

    fun check(
        breaks: Collection<TrackedBreak>,
        retired: MutableMap<String, Break>,
        current: Double,
        held: Boolean,
        callbacks: BookmarkCallbacks
    ): Boolean {
        // With no bookmark, or one at 0.5 s or less, the gate is inert and returns false without
        // touching state.
        val tuneInPositionSec = bookmark?.takeIf { it > 0.5 } ?: return false
        val skippedBreakIds = mutableListOf<String>()
        var triggerBreak: TrackedBreak? = null
        val pending = breaks.filter { it.state == BreakState.PENDING }

        for (tracked in pending) {
            val breakInfo = tracked.breakInfo
            if (breakInfo.id in consumedIds) continue
            // Breaks with a pre-roll delay, or starting before the bookmark, fall through to be
            // skipped; later breaks stay pending.
            if (breakInfo.getPreRollDelay() == null && !startsBeforeBookmark(breakInfo)) {
                // A break sitting at the bookmark starts right away unless playback is held
                if (!held && triggerBreak == null) {
                    val startTime = (breakInfo.start as? Number)?.toDouble()
                    val bookmark = bookmark
                    if (bookmark != null && startTime != null &&
                        abs(startTime - bookmark) <= 0.5 &&
                        abs(current - bookmark) <= 0.5
                    ) {
                        triggerBreak = tracked
                    }
                }
                continue
            }

            consumedIds.add(breakInfo.id)
            suppressedIds.add(breakInfo.id)
            skippedBreakIds.add(breakInfo.id)
            callbacks.skip(tracked)
            // The break is recorded in retired under its id only when getBreakEvent returns null.
            if (breakInfo.getBreakEvent() == null) {
                retired[breakInfo.id] = breakInfo
            }
        }

        if (skippedBreakIds.isNotEmpty()) {
            diagnose?.invoke(
                "DA-BOOKMARK-START",
                "VOD bookmark start skipped earlier breaks",
                mapOf(
                    "position" to tuneInPositionSec,
                    "skippedBreakIds" to skippedBreakIds
                )
            )
        }

        triggerBreak ?: return false
        val breakInfo = triggerBreak.breakInfo

        // Marking the break consumed keeps later check calls from revisiting it, and keeps
        // eligible from rejecting it as a break before the bookmark.
        consumedIds.add(breakInfo.id)
        triggerBreak.state = BreakState.ACTIVE
        callbacks.start(
            breakInfo,
            BreakStartContext(false, 0.0, breakInfo.duration)
        )
        return true
    }

    private fun startsBeforeBookmark(breakInfo: Break): Boolean {
        val bookmark = bookmark?.takeIf { it > 0.5 } ?: return false
        val startTime = (breakInfo.start as? Number)?.toDouble() ?: return false
        return startTime < bookmark - 0.5
    }
}
