/*
 * Adapts the starter's manifest-update handling into a one-argument function value.
 */
package com.zalsalin.optiview.ads.sdk.session

import com.zalsalin.optiview.ads.core.BreakManifest

/** Applies a manifest update to the session. */
internal class ManifestUpdateApplier(
    private val starter: SessionStarter,
) : (BreakManifest) -> Unit {
    override fun invoke(manifest: BreakManifest) = starter.applyManifestUpdate(manifest)
}
