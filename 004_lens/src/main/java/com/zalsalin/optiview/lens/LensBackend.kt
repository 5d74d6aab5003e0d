/*
 * Two backend choices, PRODUCTION or DISABLED, chosen through LensConfigureOptions.
 */
package com.zalsalin.optiview.lens

/** Which backend to use. */
public enum class LensBackend {
    PRODUCTION,

    DISABLED,
}
