/*
 * Pairs a content video's width and height as integers.
 */
package com.zalsalin.optiview.ads.core

public data class ContentVideoSize(val width: Int, val height: Int)
