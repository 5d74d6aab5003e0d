/*
 * Decides whether snapback covers a break: it must opt in through its controls and its selected
 * format must pause content. appliesOrReport adds an optional diagnostic callback for breaks that
 * fail that test.
 */
@file:JvmName("SnapbackFormatKt")

package com.zalsalin.optiview.ads.core

/** Whether [format] pauses content: SINGLE, LSHAPE_AD, or no format at all. */
fun pausesContent(format: BreakFormat?): Boolean =
    format == null || format == BreakFormat.SINGLE || format == BreakFormat.LSHAPE_AD

/** Whether snapback applies to this break: opted in via `snapback: true`, and a format that pauses content. */
fun SnapbackGuard.applies(brk: Break): Boolean = brk.controls?.snapback == true && pausesContent(selectFormat(brk))

/**
 * Same check as [applies], but reports a `DA-SNAPBACK-NOT-APPLIED` diagnostic through [diagnose] whenever snapback does not apply.
 */
fun SnapbackGuard.appliesOrReport(brk: Break, diagnose: ((code: String, message: String, details: Map<String, Any?>) -> Unit)?): Boolean {
    val applies = applies(brk)
    // Nothing is reported when diagnose is null, and the boolean is returned either way, matching
    // applies.
    if (!applies && diagnose != null) {
        diagnose(
            "DA-SNAPBACK-NOT-APPLIED",
            "Seek crossed a snapback break whose format keeps content on screen",
            mapOf(
                "breakId" to brk.id,
                "reason" to "unsupported-format",
            ),
        )
    }
    return applies
}
