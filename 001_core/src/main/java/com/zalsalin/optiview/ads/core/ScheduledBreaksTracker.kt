/*
 * Holds the latest manifest plus the played and excluded id sets, and rebuilds the rows through
 * buildScheduledBreaks on every change. It calls emit only when the new list differs from the last
 * one. Every mutator funnels into refresh, so manifest updates, marking, excluding and resets all
 * re-derive from the same state. generation counts resets and channel switches.
 */
package com.zalsalin.optiview.ads.core

/**
 * Owns a [BreakManifest] reference, derives the scheduled-ad rows on every
 * update, and emits them to a host callback.
 */
class ScheduledBreaksTracker(
    private val emit: (List<ScheduledBreak>) -> Unit,
    private val canPlay: (Break) -> Boolean = { breakPlanEmptyReason(buildSeqBreak(it), EffectiveInsertionMode.OVERLAY) == null },
    private val mapPts: (Double) -> Double = { it },
) : ScheduledBreaksObserver {
    private var manifest: BreakManifest? = null
    private val played = mutableSetOf<String>()
    private val excluded = mutableSetOf<String>()
    private var current: List<ScheduledBreak> = emptyList()
    var generation: Long = 0
        private set

    // Hands out copies of each row, so callers cannot alter current and defeat the change check in
    // refresh.
    fun get(): List<ScheduledBreak> = current.map { it.copy() }

    override fun update(manifest: BreakManifest) {
        this.manifest = manifest
        refresh()
    }

    override fun resetForChannelSwitch(manifest: BreakManifest) {
        // Clearing both sets first means ids from the old channel never hide or flag rows in the
        // new one.
        generation += 1
        played.clear()
        excluded.clear()
        update(manifest)
    }

    override fun refresh() {
        val next = buildScheduledBreaks(
            manifest,
            canPlay,
            mapPts,
            played,
            excluded,
        )
        // Only notify if the rendered list actually changed — keeps host UI
        // churn low when the same manifest is re-supplied.
        if (next == current) return
        current = next
        emit(get())
    }

    /**
     * Mark a row as played and re-emit.
     */
    fun markPlayed(id: String) {
        played.add(id)
        refresh()
    }

    /**
     * Exclude a row from future emissions and re-emit.
     */
    fun exclude(id: String) {
        excluded.add(id)
        refresh()
    }

    override fun skipBookmark(brk: Break) {
        if (brk.getBreakEvent() != BreakEvent.START.value) return
        // Only START breaks are hidden when skipped.
        exclude(brk.id)
    }

    fun reset() {
        generation += 1
        manifest = null
        played.clear()
        excluded.clear()
        // With the manifest null, refresh builds an empty list, so emit fires with an empty list
        // unless current was already empty.
        refresh()
    }
}
