/*
 * Applies a break manifest's external vendor configurations and slate to the session, and reports
 * ignored vendor entries. Diagnostics and adoption are separate calls, so a caller can adopt
 * without reporting.
 */
package com.zalsalin.optiview.ads.sdk.session

import com.zalsalin.optiview.ads.core.BreakManifest
import com.zalsalin.optiview.ads.core.resolveExternalVendorConfigurations

/** Reports invalid and duplicate external vendorConfiguration entries of [manifest] as diagnostics. */
internal fun reportExternalVendorConfigurationDiagnostics(manifest: BreakManifest, diagnose: (String, String, Map<String, Any?>?) -> Unit) {
    val ext = resolveExternalVendorConfigurations(manifest)
    if (ext.invalidCount > 0) {
        // A count of 1 gives "Ignored 1 invalid external vendorConfiguration entry." and a count
        // of 3 gives "...3 invalid ... entries."
        val noun = if (ext.invalidCount == 1) "entry" else "entries"
        diagnose(
            "DA-EXTERNAL-VENDOR-INVALID",
            "Ignored ${ext.invalidCount} invalid external vendorConfiguration $noun.",
            mapOf("count" to ext.invalidCount),
        )
    }
    // This check is independent of the invalid count, so a single manifest can raise both
    // diagnostics. Providers are listed comma-separated, for example "a, b".
    if (ext.duplicateProviders.isNotEmpty()) {
        diagnose(
            "DA-EXTERNAL-VENDOR-DUPLICATE",
            "Ignored duplicate external vendorConfiguration entries for providers: ${ext.duplicateProviders.joinToString(", ")}.",
            mapOf("providers" to ext.duplicateProviders),
        )
    }
}

/** Hands the break manifest's slate to the renderer. */
internal fun adoptSlate(deps: SessionStarterDeps, manifest: BreakManifest) {
    deps.renderer.setSlate(manifest.slate)
}

/** Adopts the break manifest's external vendor configurations without diagnostics. */
internal fun adoptExternalVendorConfigurations(deps: SessionStarterDeps, manifest: BreakManifest) {
    // No diagnostics are raised here; reportExternalVendorConfigurationDiagnostics covers that
    // separately.
    deps.externalVendorConfigurationTracker.adopt(manifest)
}
