/*
 * Requested ad insertion mode; AUTO leaves the choice to detection (core resolveInsertionMode).
 */
package com.zalsalin.optiview.ads.sdk

public enum class AdInsertionMode(public val value: String) {
    AUTO("auto"),
    OVERLAY("overlay"),
    SHARED_ELEMENT("shared-element"),
    ADAPTIVE("adaptive"),
}
