/*
 * Tracks which ad breaks play back-to-back after the active one by changing states in the shared
 * map of TrackedBreak entries. findSuccessor picks, among breaks in given states, the earliest
 * that starts after a break and within the tolerance window of its end. claim walks that run
 * through PENDING breaks only, while refresh recomputes it over PENDING and CHAINED breaks and
 * returns stale CHAINED entries to PENDING. claim, activate and refresh each store the active
 * break id and a snapshot of its successor, so a later refresh for the same break can detect a
 * changed successor and fire the callback. With chaining disabled, claim and refresh do nothing
 * and successorOf returns null, but activate still marks a break ACTIVE.
 */
package com.zalsalin.optiview.ads.core

/**
 * The callback receives the active break and its new successor, which is null when no break
 * qualifies any longer.
 */
@OptiViewInternalApi
typealias ChainSuccessorChangedCallback = (Break, Break?) -> Unit

class BreakChain(
    private val breaks: LinkedHashMap<String, TrackedBreak>,
    private val enabled: Boolean,
    /** Back-to-back means the successor starts at most this many ms after the break ends. */
    private val maxGapMs: Double,
    /** Tolerated negative gap: how many ms before the break ends a successor may start. */
    private val toleranceMs: Double,
    private val getBreakStartTime: (Break) -> Double?,
) {
    // Invoked by refresh() when the successor of the same active break changes.
    private var successorChangedCallback: ChainSuccessorChangedCallback? = null

    /**
     * The last active break and its successor snapshot, as recorded by claim, activate or refresh;
     * refresh compares against these to decide whether to fire the callback.
     */
    private var activeBreakId: String? = null
    private var successorSignature: ChainSuccessorSignature? = null

    fun setOnSuccessorChanged(callback: ChainSuccessorChangedCallback?) {
        successorChangedCallback = callback
    }

    /**
     * The break back-to-back *after* [brk], or null: among the other breaks whose state is in
     * [candidateStates], the earliest that starts after [brk] and whose start lies within
     * [-toleranceMs, maxGapMs] of [brk]'s end.
     */
    private fun findSuccessor(brk: Break, candidateStates: List<BreakState>): Break? {
        // A break whose start time is unknown has no successor.
        val fireAtMs = getBreakStartTime(brk) ?: return null
        // Duration is in seconds, so a break starting at 10000 ms with duration 30 ends at 40000
        // ms.
        val endMs = brk.duration * MS_PER_SECOND + fireAtMs
        return breaks.values.asSequence()
            .filter { it.breakInfo.id != brk.id && it.state in candidateStates }
            .mapNotNull { t -> getBreakStartTime(t.breakInfo)?.let { t.breakInfo to it } }
            .filter { (_, s) -> s > fireAtMs && s - endMs in (-toleranceMs)..maxGapMs }
            .minByOrNull { (_, s) -> s }
            ?.first
    }

    /** Claims the back-to-back run after [breakId] and records its current successor. */
    fun claim(breakId: String) {
        // When disabled, states and the recorded successor are left untouched.
        if (!enabled) return
        // Mark each pending successor in turn as CHAINED, stopping at the first one that isn't pending.
        var current: Break? = breaks[breakId]?.breakInfo
        while (current != null) {
            // Each step marks one PENDING break CHAINED, and only PENDING breaks are searched, so
            // the walk ends after at most as many steps as there are pending breaks.
            val next = findSuccessor(current, pendingOnly)
            val tracked = next
                ?.let { breaks[it.id] }
                ?.takeIf { it.state == BreakState.PENDING }
            tracked?.state = BreakState.CHAINED
            current = if (tracked != null) next else null
        }
        activeBreakId = breakId
        // The lookup uses PENDING and CHAINED states, so the successor just marked CHAINED is
        // still found and recorded.
        successorSignature = successorOf(breakId)?.let { chainSuccessorSignature(it) }
    }

    /** Marks [breakId] ACTIVE and records its current successor. */
    fun activate(breakId: String) {
        // Unknown ids are ignored; unlike claim, this does not check whether chaining is enabled.
        val tracked = breaks[breakId] ?: return
        tracked.state = BreakState.ACTIVE
        activeBreakId = breakId
        successorSignature = successorOf(breakId)?.let { chainSuccessorSignature(it) }
    }

    /**
     * Recompute back-to-back state from a timeline refresh. Breaks in the run after [active]
     * go from PENDING to CHAINED, CHAINED breaks outside it go back to PENDING; an ACTIVE
     * break is never changed. If the successor of the same active break changed, the
     * successor-changed callback is invoked.
     */
    fun refresh(active: Break) {
        if (!enabled) return
        val activeStart = getBreakStartTime(active)
        if (activeStart != null) {
            val desired = LinkedHashSet<String>()
            var cursor: Break? = active
            while (cursor != null) {
                // Already CHAINED breaks count as candidates, so breaks claimed earlier stay in
                // the run.
                val next = findSuccessor(cursor, claimable) ?: break
                // Stops the walk if a break would be added to the run a second time.
                if (!desired.add(next.id)) break
                cursor = next
            }
            for ((id, tracked) in breaks) {
                // ACTIVE breaks and breaks in any other state match neither branch and keep their
                // state.
                when {
                    id in desired && tracked.state == BreakState.PENDING -> tracked.state = BreakState.CHAINED
                    id !in desired && tracked.state == BreakState.CHAINED -> tracked.state = BreakState.PENDING
                }
            }
        }
        // Runs even when the active break's start is unknown, in which case the successor comes
        // back null.
        val nextSuccessor = successorOf(active.id)
        val nextSignature = nextSuccessor?.let { chainSuccessorSignature(it) }
        // The callback fires only when the previous call recorded this same break as active; the
        // first refresh after switching breaks only records the snapshot, and a change from no
        // successor to some successor counts as a change.
        val shouldRepoint = activeBreakId == active.id && successorSignature != nextSignature
        activeBreakId = active.id
        successorSignature = nextSignature
        if (shouldRepoint) successorChangedCallback?.invoke(active, nextSuccessor)
    }

    /** The break back-to-back after [breakId], or null when chaining is disabled or none qualifies. */
    fun successorOf(breakId: String): Break? {
        // An unknown id yields null before the enabled check.
        val brk = breaks[breakId]?.breakInfo ?: return null
        if (!enabled) return null
        return findSuccessor(brk, claimable)
    }

    private companion object {
        const val MS_PER_SECOND = 1000.0

        /**
         * claim extends the run through PENDING breaks only; refresh and successorOf also accept
         * CHAINED ones.
         */
        private val pendingOnly: List<BreakState> = listOf(BreakState.PENDING)
        private val claimable: List<BreakState> = listOf(BreakState.PENDING, BreakState.CHAINED)
    }
}

/** Snapshot of a successor's identity, timing and assets, used to detect a changed successor. */
private fun chainSuccessorSignature(brk: Break): ChainSuccessorSignature =
    ChainSuccessorSignature(
        brk.id,
        brk.start,
        brk.duration,
        brk.variants.map { variant ->
            variant.rawFormat to variant.assets.map { asset ->
                ChainAssetSignature(
                    asset.id,
                    asset.type,
                    asset.uri,
                    asset.uris?.map { it.value },
                    asset.duration,
                )
            }
        },
    )

/** One asset of a successor snapshot. */
private data class ChainAssetSignature(
    val id: String,
    val type: String?,
    val uri: String?,
    val uris: List<String>?,
    val duration: Double?,
)

/** A successor's id, start, duration and per-variant (raw format, assets); compared by value. */
private data class ChainSuccessorSignature(
    val id: String,
    val start: Any,
    val duration: Double,
    val variants: List<Pair<String, List<ChainAssetSignature>>>,
)
