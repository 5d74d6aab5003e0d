/*
 * Names four measured playback transitions, each with a hyphenated value string.
 */
package com.zalsalin.optiview.ads.core

/** A measured playback transition. */
enum class BreakTransitionKind(val value: String) {
    INTO_BREAK("into-break"),
    AD_TO_AD("ad-to-ad"),
    BREAK_TO_BREAK("break-to-break"),
    OUT_OF_BREAK("out-of-break"),
}
