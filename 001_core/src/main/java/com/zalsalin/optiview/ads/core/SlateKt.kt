/*
 * Validates a raw, map-shaped slate value into a Slate and decides, per break, whether that slate
 * fills the time left. resolveSlate checks minDuration, then the assets list, then the first asset
 * through firstAssetProblem, and turns the first failure into a SlateIssue built by
 * ignoredSlateIssue. resolveSlateFill then compares the time left with the Slate's minDurationSec
 * to choose a fill or a skip reason.
 */
@file:JvmName("SlateKt")

package com.zalsalin.optiview.ads.core

import kotlin.math.roundToLong

/**
 * Default `minDuration` used when the slate omits it.
 */
const val DEFAULT_SLATE_MIN_DURATION_SEC: Double = 5.0

/**
 * Every issue message starts with "Ignored slate:", and its details always carry the reason's
 * value plus any extra entries.
 */
private fun ignoredSlateIssue(
    reason: SlateIssueReason,
    detail: String,
    extra: Map<String, Any?>,
): SlateIssue = SlateIssue(
    reason,
    "Ignored slate: $detail.",
    mapOf("reason" to reason.value) + extra
)

/**
 * First problem found on the slate's first [asset]; null when valid.
 */
private fun firstAssetProblem(asset: Map<String, Any?>): String? = when {
    // Checks run in order and only the first failure is reported; the id must be a non-empty
    // String, so a numeric id fails here.
    asset["id"] !is String || (asset["id"] as String).isEmpty() -> "the first asset has no id"
    asset["type"] != "static" ->
        "the first asset is not static"
    resolveAssetMedia(asset["type"], asset["mediaType"], asset["mimeType"]).kind == null ->
        "the first asset has an unknown mediaType"
    // A uri passes as a non-empty String, or as a non-empty list whose every entry is a map with a
    // non-empty String "value"; one bad entry fails the whole list.
    when (val uri = asset["uri"]) {
        is String -> uri.isEmpty()
        is List<*> -> uri.isEmpty() || !uri.all { entry -> ((entry as? Map<*, *>)?.get("value") as? String)?.isNotEmpty() == true }
        else -> true
    } -> "the first asset has no uri"
    else -> null
}

/**
 * Resolve a raw `slate` value: an optional `minDuration` and at least one `assets[]` entry, the first of which is the slate.
 * Never throws. A null `raw` resolves to no slate and no issue; a non-object `raw` or any invalid slate resolves to no slate plus an issue.
 */
fun resolveSlate(raw: Any?): SlateResolution {
    if (raw == null) return SlateResolution(null)
    if (raw !is Map<*, *>) {
        return SlateResolution(null, ignoredSlateIssue(SlateIssueReason.NOT_OBJECT, "the value is not an object", emptyMap()))
    }
    @Suppress("UNCHECKED_CAST")
    val src = raw as Map<String, Any?>
    val minSrc = src["minDuration"]
    // A minDuration given as the string "5" is not a Number, so minRaw is null and the check below
    // rejects it; an absent one passes.
    val minRaw = (minSrc as? Number)?.toDouble()
    val assetList = src["assets"] as? List<*>
    @Suppress("UNCHECKED_CAST")
    val firstAsset = assetList?.firstOrNull() as? Map<String, Any?>
    // An empty assets list also yields a problem here, but the NO_ASSETS branch below is checked
    // first and wins.
    val firstProblem = if (firstAsset == null) "the first asset is not an object" else firstAssetProblem(firstAsset)
    val firstAssetId = firstAsset?.get("id") as? String
    val issue: SlateIssue? = when {
        // Branch order sets precedence: with minDuration -1 and an empty assets list, only
        // INVALID_MIN_DURATION is reported.
        minSrc != null && (minRaw == null || !minRaw.isFinite() || minRaw < 0) ->
            ignoredSlateIssue(SlateIssueReason.INVALID_MIN_DURATION, "minDuration must be a number >= 0", emptyMap())
        assetList == null || assetList.isEmpty() ->
            ignoredSlateIssue(SlateIssueReason.NO_ASSETS, "assets must be a non-empty array", emptyMap())
        firstProblem != null -> ignoredSlateIssue(
            SlateIssueReason.INVALID_ASSET,
            firstProblem,
            if (firstAssetId is String && firstAssetId.isNotEmpty()) mapOf("assetId" to firstAssetId) else emptyMap()
        )
        else -> null
    }
    if (issue != null) return SlateResolution(null, issue)
    // Happy path reaches here with assets[0] present and validated, so it is the slate.
    // The slate's copy of the asset clears the asset's duration.
    val slate = parseAsset((src["assets"] as? List<*>)?.firstOrNull())?.let {
        // An absent minDuration falls back to 5.0 seconds; a present one has already passed the
        // check above.
        Slate(minDurationSec = (src["minDuration"] as? Number)?.toDouble() ?: DEFAULT_SLATE_MIN_DURATION_SEC, asset = it.copy(duration = null))
    }
    return SlateResolution(slate)
}

/** Non-finite, non-positive, or missing inputs become 0. */
private fun positiveOrZero(value: Double?): Double = if (value != null && value.isFinite() && value > 0.0) value else 0.0

/**
 * Decide whether a slate fills the rest of one break. The time left is the effective duration minus the largest of
 * the ads played, the break's elapsed time and the continue-playout wall elapsed time, never below 0.
 * Never throws: invalid inputs count as 0.
 */
fun resolveSlateFill(
    slate: Slate?,
    effectiveDurationSec: Double,
    adsPlayedSec: Double,
    continuePlayoutWallElapsedSec: Double?,
    rendersSlate: Boolean,
    breakElapsedSec: Double? = null,
): SlateFillDecision {
    // Example: effective 30, ads played 12, break elapsed 20 and wall elapsed null give 30 minus
    // 20, so 10; an effective 15 would clamp to 0.
    val rawTime = maxOf(
        0.0,
        positiveOrZero(effectiveDurationSec) - maxOf(
            positiveOrZero(adsPlayedSec),
            positiveOrZero(breakElapsedSec),
            positiveOrZero(continuePlayoutWallElapsedSec),
        ),
    )
    // Round to millisecond precision.
    val fillTime = (rawTime * 1000).roundToLong() / 1000.0
    // Reasons are tried in this order, so a missing slate outranks the rest; every decision
    // carries the rounded fillTime, for example 3.14159 becomes 3.142.
    return when {
        slate == null -> SlateFillDecision.Skip(SlateSkipReason.NO_SLATE, fillTime)
        !rendersSlate -> SlateFillDecision.Skip(SlateSkipReason.NOT_RENDERED, fillTime)
        fillTime <= 0 -> SlateFillDecision.Skip(SlateSkipReason.NO_TIME_LEFT, fillTime)
        // With minDuration 5, a fill time of 4.5 is skipped, while exactly 5.0 fills.
        fillTime < slate.minDurationSec -> SlateFillDecision.Skip(SlateSkipReason.BELOW_MIN_DURATION, fillTime)
        else -> SlateFillDecision.Fill(fillTime)
    }
}
