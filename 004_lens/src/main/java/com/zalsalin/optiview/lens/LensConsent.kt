/*
 * Two consent states, GRANTED or DENIED, with no undecided value.
 */
package com.zalsalin.optiview.lens

public enum class LensConsent {
    GRANTED,
    DENIED,
}
