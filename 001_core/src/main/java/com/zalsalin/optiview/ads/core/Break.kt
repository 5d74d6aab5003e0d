package com.zalsalin.optiview.ads.core

/**
 * A break (ad opportunity) in the timeline.
 *
 * @property id Unique identifier
 * @property start When the break starts
 * @property duration Duration in seconds
 * @property resumeOffset Optional override for resume position
 * @property controls Optional controls for this break
 */
data class Break(
    val id: String,
    val start: Any, // Number (seconds) or another start value
    val duration: Double,
    val resumeOffset: Double? = null,
    val controls: Controls? = null,
    val variants: List<BreakVariant> = emptyList(),
    val position: String? = null,
    val delay: Double? = null // Delay for this break
)
