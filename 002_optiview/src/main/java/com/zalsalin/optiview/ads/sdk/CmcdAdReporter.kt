/*
 * Converts a break's start, its format and an asset type into compact wire strings for reporting.
 */
package com.zalsalin.optiview.ads.sdk

import com.zalsalin.optiview.ads.core.Break
import com.zalsalin.optiview.ads.core.BreakFormat
import com.zalsalin.optiview.ads.core.EventTrigger
import com.zalsalin.optiview.ads.core.breakEvent
import kotlin.math.roundToLong

/** Short wire codes for break formats and asset types; unknown values pass through unchanged. */
private val formatCodes = mapOf(
  "single" to "s",
  "double" to "d",
  "lshape_ad" to "la",
  "lshape_content" to "lc",
  "overlay" to "o",
)
private val assetTypeCodes = mapOf("static" to "s", "vast" to "va", "vendor" to "ve")

/** Break start on the wire: the break event, else the start in milliseconds, else the trigger event. */
private fun wireBreakStart(brk: Break): String {
  brk.breakEvent?.let { return it }
  // A numeric start is scaled to milliseconds and rounded, e.g. 12.3456 becomes 12346; other start
  // values are sent as their string form.
  return when (val start = brk.start) {
    is Number -> (start.toDouble() * 1000.0).roundToLong().toString()
    is EventTrigger -> start.event
    else -> start.toString()
  }
}

/**
 * E.g. a format value of lshape_ad becomes la.
 */
private fun wireBreakFormat(format: BreakFormat): String =
  formatCodes[format.value] ?: format.value

/**
 * E.g. vast becomes va.
 */
private fun wireAssetType(type: String): String =
  assetTypeCodes[type] ?: type
