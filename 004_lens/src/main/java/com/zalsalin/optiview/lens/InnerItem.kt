package com.zalsalin.optiview.lens

/** One member of a CMCD inner list: a whole number, with an optional object type `ot`. */
internal data class InnerItem(val value: Long, val ot: String? = null)
