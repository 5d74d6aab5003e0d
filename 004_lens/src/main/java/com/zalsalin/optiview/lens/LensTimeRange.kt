/*
 * Pairs start and end doubles, compared by value as a data class.
 */
package com.zalsalin.optiview.lens

data class LensTimeRange(val start: Double, val end: Double)
