/*
 * Transition style between content and ads; NONE makes the transition duration 0.
 */
package com.zalsalin.optiview.ads.sdk

public enum class TransitionType {
    FADE,
    NONE,
}
