/*
 * Collects cleanup callbacks so that each runs once: release detaches the whole list under the
 * lock, while each unsubscribe closure competes with it by removing its own entry.
 */
package com.zalsalin.optiview.lens

/**
 * A teardown list: cleanup that must run exactly once, however [release] and any
 * per-item unsubscribe interleave. [release] runs each entry newest-first
 * and makes any later [add] run its entry immediately; each [add]-returned
 * unsubscribe removes its entry and runs it once (idempotent). The list is
 * guarded by a lock; entries run outside it.
 */
class Teardown {
    private val lock = Any()
    private var entries: MutableList<() -> Unit>? = ArrayList()

    /** Entry - run [release] when torn down; unsubscribe - remove/run it once. */
    fun add(release: () -> Unit): () -> Unit {
        // Once release has run, entries is null, so the add yields null and counts as not added.
        val added = synchronized(lock) { entries?.add(release) } != null
        if (!added) {
            release() // already torn down: settle the late acquisition now
            return {}
        }
        return {
            // a teardown owns removal + run — exactly one side fires it
            val held = synchronized(lock) { entries?.remove(release) ?: false }
            if (held) release()
        }
    }

    /** Idempotent — a second call is a no-op. */
    fun release() {
        val list = synchronized(lock) {
            val current = entries ?: return
            entries = null
            current
        }
        for (i in list.indices.reversed()) list[i]()
    }
}
