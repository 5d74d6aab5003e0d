/*
 * Describes a source change; @JvmOverloads lets Java omit the trailing nullable fields.
 */
package com.zalsalin.optiview.lens

class LensSourceChange @JvmOverloads constructor(
    val newSession: Boolean,
    val contentId: String? = null,
    val hostname: String? = null,
    val streamingFormat: String? = null,
)
