/*
 * Optional ad control settings, where null means the value is unset.
 */
package com.zalsalin.optiview.ads.core

public data class Controls(
    val skipOffset: Double? = null,
    val snapback: Boolean? = null,
)
