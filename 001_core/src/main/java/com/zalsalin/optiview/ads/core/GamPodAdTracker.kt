/*
 * Turns ad-start, ad-complete and break-end callbacks for one pod into ordered lists of ADBEGIN
 * and ADEND steps, each carrying a per-ad asset derived from the pod asset. At most one ad is open
 * at a time. Starting a new position first closes the open one, so every begin follows its
 * predecessor's end in the same list. Once finish has run, every entry point returns an empty
 * list, so repeated calls never emit a second end.
 */
package com.zalsalin.optiview.ads.core

import kotlin.math.floor
import kotlin.math.max

@OptiViewInternalApi
class GamPodAdTracker(
    private val podAsset: Asset,
) {
    var currentAd: GamPodCurrentAd? = null
        private set
    var sawAnyAd: Boolean = false
        private set
    var lastAdPosition: Int = 0
        private set
    var lastTotalAds: Int = 0
        private set
    private var currentAdPosition: Int = 0
    private var finished: Boolean = false

    /**
     * True once the latest start reported a position at or beyond a positive total, such as
     * position 3 of 3. A missing total keeps it false.
     */
    val reportedLastAd: Boolean
        get() = lastTotalAds > 0 && lastAdPosition >= lastTotalAds

    private fun endCurrentAd(): List<GamPodAdStep> {
        val current = currentAd ?: return emptyList()
        currentAd = null
        currentAdPosition = 0
        return listOf(
            GamPodAdStep(
                type = GamPodAdStepType.ADEND,
                asset = current.asset,
                adIndex = current.adIndex,
                totalAds = current.totalAds,
                adPosition = current.adPosition,
                adId = current.adId,
                creativeId = current.creativeId,
            ),
        )
    }

    fun onAdStarted(info: GamPodAdInfo): List<GamPodAdStep> {
        if (finished) {
            return emptyList()
        }

        val resolvedAdPosition = info.adPosition.toReportedPosition()
        // A missing or invalid position counts as the first ad, while the step's adPosition stays
        // null.
        val nextAdPosition = resolvedAdPosition ?: 1
        // A repeated start for the ad already open yields no steps, so duplicate callbacks do not
        // produce an end/begin pair.
        if (currentAd != null && currentAdPosition == nextAdPosition) {
            return emptyList()
        }

        val steps = mutableListOf<GamPodAdStep>()
        steps.addAll(endCurrentAd())

        // Position 2.7 with total 3.0 gives position 2, adIndex 1 and totalAds 3. A missing total
        // falls back to the position itself, so totalAds never sits below it.
        val next =
            GamPodCurrentAd(
                asset = derivePodAdAsset(podAsset, nextAdPosition, info.duration),
                adIndex = nextAdPosition - 1,
                totalAds = info.totalAds.toCount(nextAdPosition),
                adPosition = resolvedAdPosition,
                adId = info.adId,
                creativeId = info.creativeId,
            )
        currentAd = next
        currentAdPosition = nextAdPosition
        lastAdPosition = nextAdPosition
        // Unlike the step's total, this falls back to 0, which keeps reportedLastAd false when no
        // total was given.
        lastTotalAds = info.totalAds.toCount(0)
        sawAnyAd = true

        steps.add(
            GamPodAdStep(
                type = GamPodAdStepType.ADBEGIN,
                asset = next.asset,
                adIndex = next.adIndex,
                totalAds = next.totalAds,
                adPosition = next.adPosition,
                adId = next.adId,
                creativeId = next.creativeId,
            ),
        )
        return steps
    }

    fun onAdComplete(): List<GamPodAdStep> = if (finished) emptyList() else endCurrentAd()

    fun onAdBreakEnded(): List<GamPodAdStep> {
        if (finished) {
            return emptyList()
        }
        // After the last reported ad, the break end closes the tracker for good. Otherwise only
        // the open ad ends and later starts are still accepted.
        if (reportedLastAd) {
            return finish()
        }
        return endCurrentAd()
    }

    fun finish(): List<GamPodAdStep> {
        if (finished) {
            return emptyList()
        }
        val ended = endCurrentAd()
        // The flag is set after ending, so the final ADEND is still returned.
        finished = true
        return ended
    }
}

fun derivePodAdAsset(
    podAsset: Asset,
    adPosition: Int,
    durationSec: Double? = null,
): Asset {
    val assetId = "${podAsset.id}-ad-$adPosition"
    // Only a finite, positive duration replaces the pod duration. Pod id "p" at position 2 yields
    // id "p-ad-2".
    val resolvedDuration = durationSec?.takeIf { it.isFinite() && it > 0.0 } ?: podAsset.duration
    return podAsset.copy(
        id = assetId,
        duration = resolvedDuration,
    )
}

// Whole, 1-based position; null when missing, not finite or below 1.
private fun Double?.toReportedPosition(): Int? {
    if (this == null || !this.isFinite()) {
        return null
    }
    val position = floor(this).toInt()
    return if (position >= 1) position else null
}

// Whole count, never below min; min when missing or not finite.
private fun Double?.toCount(min: Int): Int {
    if (this == null || !this.isFinite()) {
        return min
    }
    return max(min, floor(this).toInt())
}
