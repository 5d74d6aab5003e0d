/*
 * Filters repeated metadata by key. accept returns true the first time a key is seen and false
 * when the same key was recorded within half a second. It keeps at most 64 entries and drops the
 * oldest first, and reset clears the history.
 */
package com.zalsalin.optiview.ads.core

import kotlin.collections.ArrayDeque
import kotlin.math.abs

/**
 * Rejects metadata entries whose key was already seen within a short time window,
 * remembering a bounded number of recent entries.
 */
internal class ImaMetadataDeduplicator {
  private data class Entry(val key: String, val time: Double)

  private val recentEntries = ArrayDeque<Entry>()

  fun accept(key: String, time: Double): Boolean {
    /**
     * Non-finite times are accepted but never recorded.
     */
    if (!time.isFinite()) return true
    val duplicate = recentEntries.any {
      it.key == key && abs(it.time - time) <= DEDUPLICATION_WINDOW_SECONDS
    }
    if (!duplicate) {
      recentEntries.addLast(Entry(key, time))
      while (recentEntries.size > MAX_ENTRIES) recentEntries.removeFirst()
    }
    return !duplicate
  }

  fun reset() {
    recentEntries.clear()
  }

  private companion object {
    const val DEDUPLICATION_WINDOW_SECONDS = 0.500
    const val MAX_ENTRIES = 64
  }
}
