/*
 * Keeps the external-vendor configuration list most recently resolved from a manifest. `adopt`
 * diffs the new list against the stored one, replaces it, and synchronously calls `emit` under the
 * lock for each changed provider. `reset` clears the list without emitting anything. `entries` is
 * volatile, so readers see the latest list without locking.
 */
package com.zalsalin.optiview.ads.sdk.session

import com.zalsalin.optiview.ads.core.BreakManifest
import com.zalsalin.optiview.ads.core.ExternalVendorConfiguration
import com.zalsalin.optiview.ads.core.ExternalVendorConfigurationsResult
import com.zalsalin.optiview.ads.core.changedExternalVendorProviders
import com.zalsalin.optiview.ads.core.resolveExternalVendorConfigurations

/**
 * Tracks the latest valid external-vendor configuration set accepted by a session and emits
 * each provider whose active configuration changed.
 */
internal class ExternalVendorConfigurationTracker(
    private val emit: (String) -> Unit,
) {
    @Volatile
    var entries: List<ExternalVendorConfiguration> = emptyList()
        private set

    @Synchronized
    fun adopt(manifest: BreakManifest): ExternalVendorConfigurationsResult {
        val result = resolveExternalVendorConfigurations(manifest)
        val nextEntries = result.entries
        // Diffed against the previous list before it is replaced; after a `reset`, every resolved
        // provider counts as changed.
        val changes = changedExternalVendorProviders(entries, nextEntries)
        entries = nextEntries
        for (change in changes) {
            emit(change)
        }
        return result
    }

    @Synchronized
    fun reset() {
        entries = emptyList()
    }
}
