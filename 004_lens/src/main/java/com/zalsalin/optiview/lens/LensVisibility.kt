/*
 * Enumerates the two player visibility states, visible or hidden.
 */
package com.zalsalin.optiview.lens

/** Player visibility. */
enum class LensVisibility {
    VISIBLE,
    HIDDEN
}
