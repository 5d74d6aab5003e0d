/*
 * Picks one URI string for an asset. A plain uri wins outright. Otherwise the candidates are
 * scanned for the first one whose non-default targeting matches the device profile, then the first
 * untargeted candidate, then simply the first candidate. The Asset.resolveUri overloads adapt a
 * device type or profile into resolveTargetedUri, and selectMatchingUri passes issues from
 * matchTargeting to the optional callback.
 */
package com.zalsalin.optiview.ads.core

/**
 * Resolve the actual URI string from either `uri` or `uris`.
 *
 * @param uri Plain URI, returned as is when present
 * @param uris Candidate URIs with optional targeting
 * @param profile Device profile for matching
 * @param onTargetingIssue Optional callback for invalid/unsupported targeting
 * @return Resolved URI string, or null if no URIs available
 */
fun resolveTargetedUri(
    uri: String?,
    uris: List<AssetUri>?,
    profile: DeviceProfile,
    onTargetingIssue: ((TargetingIssue) -> Unit)? = null
): String? {
    if (uri != null) return uri
    val candidateList = uris ?: emptyList()
    if (candidateList.isEmpty()) return null
    // Try to find targeted match using streaming approach (no intermediate list)
    val targeted = candidateList.asSequence()
        .mapNotNull { candidate ->
            selectMatchingUri(profile, onTargetingIssue, candidate)
        }
        .firstOrNull()
    // Fallback: the first candidate without targeting
    val untargeted = candidateList.firstOrNull { candidate ->
        candidate.targeting == null || candidate.targeting == Targeting()
    }
    // For example, with candidates [A targeted but not matching, B untargeted], B is returned; if
    // every candidate is targeted and none match, A is returned.
    return (targeted ?: untargeted ?: candidateList.first()).value
}

fun Asset.resolveUri(deviceType: DeviceType?): String? =
    resolveTargetedUri(uri, uris, DeviceProfile(deviceType?.value))

fun Asset.resolveUri(profile: DeviceProfile): String? =
    resolveTargetedUri(uri, uris, profile)

fun Asset.resolveUri(profile: DeviceProfile, onTargetingIssue: (TargetingIssue) -> Unit): String? =
    resolveTargetedUri(uri, uris, profile, onTargetingIssue)

private fun selectMatchingUri(
    profile: DeviceProfile,
    onTargetingIssue: ((TargetingIssue) -> Unit)?,
    candidate: AssetUri
): AssetUri? {
    val targeting = candidate.targeting ?: return null
    if (targeting == Targeting()) return null
    val match = matchTargeting(targeting, profile)
    // Issues are reported even for non-matching candidates, but the lazy sequence stops at the
    // first match, so later candidates report nothing.
    match.issues.forEach { onTargetingIssue?.invoke(it) }
    return candidate.takeIf { match.matches }
}
