/*
 * Optional minimum and maximum version strings, an invalid flag and any unknown field names.
 */
package com.zalsalin.optiview.ads.core

data class OsVersionRange(
    val min: String? = null,
    val max: String? = null,
    val invalid: Boolean = false,
    val unknownFields: List<String> = emptyList()
)
