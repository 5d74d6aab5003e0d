/*
 * Keeps the most recent diagnostic events in a bounded first-in-first-out queue, dropping the
 * oldest once capacity is exceeded.
 */
package com.zalsalin.optiview.ads.sdk

class DiagnosticBuffer(
    size: Int = DEFAULT_DIAGNOSTICS_BUFFER_SIZE,
) {
    // Non-positive capacity falls back to the default of 200.
    val capacity: Int = if (size > 0) size else DEFAULT_DIAGNOSTICS_BUFFER_SIZE
    private val events = ArrayDeque<DiagnosticEvent>()

    fun record(event: DiagnosticEvent) {
        events.addLast(event)
        while (events.size > capacity) {
            events.removeFirst()
        }
    }

    /**
     * Returns a new list, so callers can't alter the buffer through it.
     */
    val all: List<DiagnosticEvent>
        get() = events.toList()

    fun clear() {
        events.clear()
    }
}
