package com.zalsalin.optiview.ads.core

/**
 * Evaluation problem surfaced by {@link matchTargeting}.
 *
 * Codes:
 *  - `DA-TARGETING-FIELD-UNKNOWN` — [field] names a key that is not recognized
 *  - `DA-TARGETING-VALUE-UNKNOWN` — [field] is a known scalar member but [value] is not in its enum
 *  - `DA-TARGETING-INVALID` — [field] is `osVersion` and the range is malformed or given without an `os`
 */
data class TargetingIssue(
    val code: String,
    val field: String,
    val value: String? = null,
)
