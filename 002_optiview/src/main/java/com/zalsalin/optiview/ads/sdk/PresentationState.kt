/*
 * Immutable snapshot pairing the picture-in-picture flag with the currently showing surface.
 */
package com.zalsalin.optiview.ads.sdk

data class PresentationState(
    val pictureInPicture: Boolean,
    val showing: PresentationSurface
)
