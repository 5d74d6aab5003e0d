/*
 * Holds an immutable snapshot of an ad break's state for consumers, pairing a coarse phase with
 * optional timing, ad-position, format and delivery details. Every detail except phase, break
 * record and ticking defaults to null, which stands for unknown rather than zero.
 */
package com.zalsalin.optiview.ads.sdk

import com.zalsalin.optiview.ads.core.Break
import com.zalsalin.optiview.ads.core.BreakFormat
import com.zalsalin.optiview.ads.core.SessionDeliveryMode

/**
 * Being a data class, two statuses with equal fields compare equal, and copy can change a few
 * fields while keeping the rest; phase, break_ and ticking have no defaults, so break_ must be
 * passed explicitly even when null.
 */
public data class AdBreakStatus(
  /** Phase is the coarse state of the break. */
  public val phase: AdBreakPhase,
  /** The break record that the status pertains to. */
  public val break_: Break?,
  /** The render format for the current or upcoming break, when known. */
  public val format: BreakFormat? = null,
  /** Whole seconds until the break, when known. */
  public val secondsUntilBreak: Int? = null,
  /** Seconds remaining in the break, when known. */
  public val breakRemainingSec: Double? = null,
  /** Index of the current ad in the break, when known. */
  public val adIndex: Int? = null,
  /** Total ads in the break, when known. */
  public val totalAds: Int? = null,
  /** Ads remaining in the break, when known. */
  public val adsRemaining: Int? = null,
  /** Indicates whether to show a ticking countdown. */
  public val ticking: Boolean,
  /** Warning time in seconds for the break, when configured. */
  public val warningSec: Int? = null,
  /** Whether external players may play this break, when known. */
  public val externalPlaybackAllowed: Boolean? = null,
  /** Delivery mode for the current or upcoming break, when known. */
  public val deliveryMode: SessionDeliveryMode? = null,
)
