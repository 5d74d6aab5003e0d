/*
 * Collects release callbacks and runs each at most once, newest first; after release, new
 * callbacks run immediately.
 */
package com.zalsalin.optiview.lens

internal class Teardown {
    private val lock = Any()
    private var entries: MutableList<() -> Unit>? = mutableListOf()

    /**
     * Returns a lambda that unregisters this callback and runs it if it is still pending; after
     * release() that lambda does nothing.
     */
    fun add(release: () -> Unit): () -> Unit {
        val accepted = synchronized(lock) { entries?.add(release) }
        if (accepted != null) {
            return {
                val removed = synchronized(lock) { entries?.remove(release) ?: false }
                if (removed) release()
            }
        }
        // Already released: run the release right away.
        release()
        return {}
    }

    fun release() {
        val released = synchronized(lock) {
            // Setting entries to null under the lock makes a later release() return without
            // running the callbacks again.
            val currentEntries = entries ?: return
            entries = null
            currentEntries
        }
        // Release in reverse order of registration.
        for (i in released.indices.reversed()) {
            released[i]()
        }
    }
}
