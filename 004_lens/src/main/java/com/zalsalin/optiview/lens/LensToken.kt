/*
 * Wraps a token string; as a data class it compares and hashes by value.
 */
package com.zalsalin.optiview.lens

data class LensToken(val value: String)
