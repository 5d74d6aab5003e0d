/*
 * Reports a slate problem as a reason, a readable message and key-value context.
 */
package com.zalsalin.optiview.ads.core

data class SlateIssue(
    val reason: SlateIssueReason,
    val message: String,
    val context: Map<String, Any?>,
)
