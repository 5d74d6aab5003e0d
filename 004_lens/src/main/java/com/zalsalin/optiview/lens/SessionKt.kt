/*
 * Holds a file-private limit constant, MAX_HELD, set to 100.
 */
package com.zalsalin.optiview.lens

private const val MAX_HELD = 100
