/*
 * Defines the three presentation modes PIP, INLINE and FULLSCREEN as enum constants.
 */
package com.zalsalin.optiview.lens

enum class LensPresentationMode {
    PIP,
    INLINE,
    FULLSCREEN,
}
