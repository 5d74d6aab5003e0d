/*
 * Defines the manifest-update, channel-switch, refresh and skip hooks that a break tracker
 * answers.
 */
package com.zalsalin.optiview.ads.core

/**
 * Observer surface implemented by [ScheduledBreaksTracker].
 */
interface ScheduledBreaksObserver {
    fun update(manifest: BreakManifest)

    fun resetForChannelSwitch(manifest: BreakManifest)

    fun refresh()

    fun skipBookmark(brk: Break)
}
