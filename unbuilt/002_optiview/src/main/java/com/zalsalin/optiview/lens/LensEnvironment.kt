/*
 * Environment record with one required field, p, and five optional string fields that default to
 * null.
 */
package com.zalsalin.optiview.lens

data class LensEnvironment(
    val p: String,
    val os: String? = null,
    val osv: String? = null,
    val bn: String? = null,
    val bv: String? = null,
    val dc: String? = null,
)
