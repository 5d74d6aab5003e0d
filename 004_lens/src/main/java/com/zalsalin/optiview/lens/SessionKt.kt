/*
 * Holds the limit on reports held before a segment opens, MAX_HELD, set to 100.
 */
package com.zalsalin.optiview.lens

internal const val MAX_HELD = 100
