package com.zalsalin.optiview.lens

/** Resolved environment. */
public data class LensEnvironment(
    public val p: String,
    public val `os`: String? = null,
    public val osv: String? = null,
    public val bn: String? = null,
    public val bv: String? = null,
    public val dc: String? = null,
)
