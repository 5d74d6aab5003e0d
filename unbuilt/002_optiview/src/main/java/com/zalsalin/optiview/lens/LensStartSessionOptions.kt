/*
 * Optional settings for starting a session; every field defaults to null, so none is required.
 */
package com.zalsalin.optiview.lens

data class LensStartSessionOptions @JvmOverloads constructor(
    val sessionId: String? = null,
    val contentId: String? = null,
    val streamingFormat: String? = null,
    val streamType: String? = null,
)
