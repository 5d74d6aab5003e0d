/*
 * Decides the delivery mode to use and detects when a manifest update amounts to a channel switch.
 * decideDeliveryMode wraps resolveDeliveryMode's device-targeted result, lets an explicit mode
 * replace only the effective mode, and still reports the manifest's own targeted mode.
 * detectChannelSwitch compares two manifests in a fixed order: normalized channel id, then the GAM
 * pod and stitched-vendor identity strings, then timebase. It returns the first difference it
 * finds.
 */
@file:JvmName("ChannelSwitchKt")

package com.zalsalin.optiview.ads.core

/**
 * The full delivery-mode decision: the manifest's device-targeted mode, the effective mode (an
 * explicit mode wins) and its source.
 */
@OptiViewInternalApi
fun decideDeliveryMode(
    manifest: BreakManifest,
    profile: DeviceProfile,
    explicitMode: DeliveryMode?,
    source: DeliveryModeSource,
): DeliveryModeChoice {
    // The targeted mode, rule index, unknown mode and targeting issues always come from the
    // manifest, even when an explicit mode is given, so callers see both modes.
    val decision = resolveDeliveryMode(manifest.delivery, profile)
    return DeliveryModeChoice(
        decision.mode,
        explicitMode ?: decision.mode,
        decision.ruleIndex,
        decision.unknownMode,
        decision.targetingIssues,
        if (explicitMode != null) DeliveryModeSource.CONFIG else source,
    )
}

/** Convenience overload over [DeviceType]. */
fun decideDeliveryMode(
    manifest: BreakManifest,
    deviceType: DeviceType?,
    explicitMode: DeliveryMode?,
    source: DeliveryModeSource,
): DeliveryModeChoice =
    decideDeliveryMode(manifest, DeviceProfile(deviceType?.value), explicitMode, source)

/** A `channelId` is present only when non-null and non-blank; blank is treated as absent. */
fun normalizeChannelId(channelId: String?): String? =
    channelId?.takeIf { it.trim().isNotEmpty() }

/** The GAM pod identity part of the channel diff (both network code and asset key), or "" when unresolvable. */
private fun gamPodKey(manifest: BreakManifest): String {
    val config = resolveGamVendorConfiguration(manifest)
    // An unresolvable identity becomes "", so two unresolvable manifests compare equal. A change
    // between resolvable and unresolvable still counts as a change.
    return config.identity?.let { "${it.networkCode}|${it.customAssetKey}" } ?: ""
}

/** True when the two manifests resolve to different GAM pod identities. */
@OptiViewInternalApi
fun gamPodIdentityChanged(previous: BreakManifest, next: BreakManifest): Boolean =
    gamPodKey(previous) != gamPodKey(next)

/** The stitched-stream vendor part of the channel diff, or "" when unresolvable. */
private fun stitchedVendorKey(manifest: BreakManifest): String {
    val vendor = resolveStitchedStreamVendor(manifest.vendorConfiguration)
    return vendor?.let { "${it.networkCode}|${it.assetKey}" } ?: ""
}

/**
 * Diff two manifests and return the channel switch (reason) when they differ; null for a
 * same-pod update. Order matters: a channelId add/remove/change comes first, then a GAM pod (or
 * stitched-vendor) identity change, then a timebase-only change.
 */
@OptiViewInternalApi
fun detectChannelSwitch(previous: BreakManifest, next: BreakManifest): ChannelSwitch? {
    val previousId = normalizeChannelId(previous.channelId)
    val nextId = normalizeChannelId(next.channelId)
    // The channel id is compared first, so an id change is reported with its own reason even when
    // the vendor changed as well.
    if (previousId != nextId) {
        val reason = when {
            previousId == null -> AdChannelChangeReason.CHANNEL_ID_ADDED
            nextId == null -> AdChannelChangeReason.CHANNEL_ID_REMOVED
            else -> AdChannelChangeReason.CHANNEL_ID_CHANGED
        }
        return ChannelSwitch(previousId, nextId, reason)
    }
    // A difference in either the GAM key or the stitched-vendor key is reported as one
    // vendor-configuration change.
    if (gamPodIdentityChanged(previous, next) || stitchedVendorKey(previous) != stitchedVendorKey(next)) {
        return ChannelSwitch(previousId, nextId, AdChannelChangeReason.VENDOR_CONFIGURATION_CHANGED)
    }
    if (previous.timebase != next.timebase) {
        return ChannelSwitch(previousId, nextId, AdChannelChangeReason.TIMEBASE_CHANGED)
    }
    // Null means the channel id, both identities and the timebase all match, so the update stays
    // on the same pod.
    return null
}
