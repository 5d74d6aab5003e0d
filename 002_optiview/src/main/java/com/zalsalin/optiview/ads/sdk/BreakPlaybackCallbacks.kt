/*
 * Defines the listener that break playback reports through. It covers ad start, end, errors,
 * progress and buffering, then break end or cut, chained successor breaks and content resumption.
 * Implementers must supply every abstract member. The identity-bearing start and end overloads
 * fall back to the four-argument forms, and the other hooks with bodies do nothing unless
 * overridden.
 */
package com.zalsalin.optiview.ads.sdk

import com.zalsalin.optiview.ads.core.Asset
import com.zalsalin.optiview.ads.core.Break

/**
 * Callbacks invoked during break playback.
 *
 * The [AdCreativeIdentity]-bearing [onAdStart] and [onAdEnd] overloads default to
 * forwarding to the 4-arg signature and drop the identity and asset.
 */
interface BreakPlaybackCallbacks {
  /**
   * Required; index and total place the ad within the break's sequence of ads.
   */
  fun onAdStart(brk: Break, assetId: String, index: Int, total: Int)
  fun onAdEnd(brk: Break, assetId: String, index: Int, total: Int)

  /** Identity-bearing variant. Defaults to delegating to the 4-arg form. */
  fun onAdStart(
    brk: Break,
    assetId: String,
    index: Int,
    total: Int,
    identity: AdCreativeIdentity?,
    asset: Asset? = null,
  ) {
    // The identity and asset are dropped here, so an implementer that needs them must override
    // this overload, not only the four-argument one.
    onAdStart(brk, assetId, index, total)
  }

  /** Identity-bearing variant. Defaults to delegating to the 4-arg form. */
  fun onAdEnd(
    brk: Break,
    assetId: String,
    index: Int,
    total: Int,
    identity: AdCreativeIdentity?,
    asset: Asset? = null,
  ) {
    // Same fallback as onAdStart: overriding only the four-argument onAdEnd loses identity and
    // asset.
    onAdEnd(brk, assetId, index, total)
  }

  /**
   * The nullable assetId lets an error be reported when no ad asset is identified.
   */
  fun onAdError(brk: Break, assetId: String?, error: Throwable)
  fun onAdTimeUpdate(brk: Break, assetId: String, currentTime: Double, duration: Double)

  /**
   * Break-slate progress: the seconds remaining on the slate countdown and whether the
   * countdown is currently [presenting]. Default no-op.
   */
  fun onSlateProgress(brk: Break, remainingSec: Double, presenting: Boolean) {}

  /** Ad playback is waiting / buffering. `assetId` may be null. */
  fun onAdWaiting(brk: Break, assetId: String?)

  /** Ad playback resumed. Paired with [onAdWaiting]. `assetId` may be null. */
  fun onAdPlaying(brk: Break, assetId: String?)

  /**
   * Required, unlike onBreakCut and onBreakEndedWithoutContentPause, which do nothing unless
   * overridden.
   */
  fun onBreakEnd(brk: Break)

  /** The break was cut short. Default no-op. */
  fun onBreakCut(brk: Break) {}

  /** The break ended without content ever being paused. Default no-op. */
  fun onBreakEndedWithoutContentPause(brk: Break) {}

  /** A chained successor break is being dispatched. */
  fun onChainedBreakBegin(next: Break)

  /** A chained successor break is buffered. Default no-op. */
  fun onSuccessorBuffered(breakId: String, late: Boolean) {}

  /** A buffered successor break was dropped. Default no-op. */
  fun onSuccessorDropped(breakId: String) {}

  /**
   * Content resumes by seeking to [targetSeconds]; [breakEndSeconds] is the end of the
   * interrupted break. Default no-op.
   */
  fun onContentResumeSeek(targetSeconds: Double, breakEndSeconds: Double) {}

  /** The content player is reloading: `true` while active, `false` once done. Default no-op. */
  fun onContentReloading(active: Boolean) {}
}
