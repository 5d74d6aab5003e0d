package com.zalsalin.optiview.ads.core

/**
 * Resume-point model: whether to [seek], the [target] and [offset], where it
 * came from ([source]) and whether it was [clamped].
 */
@OptiViewInternalApi
data class ResumePoint(
    val seek: Boolean,
    val target: Double,
    val offset: Double,
    val source: ResumePointSource,
    val clamped: Boolean
)
