/*
 * Exposes the starter's lookup of a manifest session's asset parameters as a function from
 * manifest to a string map.
 */
package com.zalsalin.optiview.ads.sdk.session

import com.zalsalin.optiview.ads.core.BreakManifest

/**
 * Reads the manifest session's asset parameters.
 */
internal class ManifestAssetParametersGetter(
    private val starter: SessionStarter,
) : (BreakManifest) -> Map<String, String> {
    override fun invoke(manifest: BreakManifest): Map<String, String> =
        starter.manifestSessionAssetParameters(manifest)
}
