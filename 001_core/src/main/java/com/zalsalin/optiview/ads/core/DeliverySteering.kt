/*
 * Picks one viewer's delivery mode by testing manifest delivery rules in order against a device
 * profile. It also offers two manifest helpers: one reads the `ssai` vendor from
 * `resolveGamVendorConfiguration` after wrapping a vendor list in a blank manifest, and the other
 * keeps only breaks for which `getBreakEvent` is non-null.
 */
package com.zalsalin.optiview.ads.core

/**
 * Resolves the per-viewer delivery mode.
 *
 * Walks [delivery] in order and returns the **first** rule whose [DeliveryRule.targeting] matches [profile]. Targeting
 * issues from every rule evaluated up to and including the match are collected. When nothing matches, or the matched
 * rule carries a `mode` that [DeliveryMode.from] does not recognise, the resolver falls back to
 * [SGAI][DeliveryMode.SGAI]. An unrecognised mode string is reported as [DeliveryModeDecision.unknownMode].
 *
 * @param delivery the manifest `delivery` array (`null` ⇒ no rule matches).
 * @param profile the viewer's detected device.
 * @return the resolved mode, the matched rule index, any unknown mode string, and the collected targeting issues.
 */
@OptiViewInternalApi
fun resolveDeliveryMode(delivery: List<DeliveryRule>?, profile: DeviceProfile): DeliveryModeDecision {
    // Filled as a side effect of the `firstOrNull` predicate, so it holds issues only from rules
    // up to the first match; later rules are never evaluated.
    val issues = mutableListOf<TargetingIssue>()
    val match = delivery
        ?.withIndex()
        ?.firstOrNull { (_, rule) ->
            val outcome = matchTargeting(rule.targeting, profile)
            // Issues are added before the match check, so the matching rule's own issues are kept
            // as well.
            issues.addAll(outcome.issues)
            outcome.matches
        }

    return if (match != null) {
        // Unknown mode string falls back to SGAI and is surfaced as `unknownMode`.
        val mode = DeliveryMode.from(match.value.mode) ?: DeliveryMode.SGAI
        // `from` runs again so that the raw string is kept only when it fails to parse. For
        // example, mode "xyz" at index 2 yields SGAI, ruleIndex 2 and unknownMode "xyz".
        val unknownMode = if (DeliveryMode.from(match.value.mode) == null) match.value.mode else null
        DeliveryModeDecision(mode = mode, ruleIndex = match.index, unknownMode = unknownMode, targetingIssues = issues)
    } else {
        // A null list, an empty list or no match all yield SGAI with a null ruleIndex, yet issues
        // from every evaluated rule are still returned.
        DeliveryModeDecision(mode = DeliveryMode.SGAI, ruleIndex = null, unknownMode = null, targetingIssues = issues)
    }
}

/**
 * Convenience overload: resolve delivery mode for a per-viewer [DeviceType]. The [DeviceType] lowers to the
 * [DeviceProfile.deviceType] string; the other profile dimensions are left unset.
 */
fun resolveDeliveryMode(delivery: List<DeliveryRule>?, deviceType: DeviceType?): DeliveryModeDecision =
    resolveDeliveryMode(delivery, DeviceProfile(deviceType = deviceType?.value))

/**
 * Resolves the stitched-stream vendor from [vendorConfiguration] alone, using an otherwise empty manifest.
 */
@OptiViewInternalApi
fun resolveStitchedStreamVendor(vendorConfiguration: List<VendorConfiguration>): StitchedStreamVendor? =
    resolveGamVendorConfiguration(
        BreakManifest(
            "",
            Timebase.PTS,
            emptyList(),
            vendorConfiguration = vendorConfiguration,
        )
    ).ssai

/**
 * Returns a copy of [manifest] keeping only the breaks that carry a break event.
 */
@OptiViewInternalApi
fun filterSsaiClientBreaks(manifest: BreakManifest): BreakManifest =
    manifest.copy(breaks = manifest.breaks.filter { it.getBreakEvent() != null })
