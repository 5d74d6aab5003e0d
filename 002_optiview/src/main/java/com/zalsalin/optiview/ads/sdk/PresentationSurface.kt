/*
 * The surface currently showing: the ad or the content.
 */
package com.zalsalin.optiview.ads.sdk

public enum class PresentationSurface {
    AD,
    CONTENT,
}
