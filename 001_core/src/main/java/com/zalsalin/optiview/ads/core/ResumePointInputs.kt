/*
 * Bundles the inputs for resolveResumePoint, whose destructuring depends on this exact property
 * order.
 */
package com.zalsalin.optiview.ads.core

@OptiViewInternalApi
public data class ResumePointInputs(
    val anchor: Double,
    val duration: Double,
    val adDuration: Double,
    val insertionType: AdInsertionType? = null,
    val resumeOffset: Double? = null,
    val seekPosition: Double? = null,
)
