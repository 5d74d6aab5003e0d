/*
 * Mutable per-session record pairing a LensSession with its source details and three lifecycle
 * flags.
 */
package com.zalsalin.optiview.lens

class SessionState(
    val session: LensSession,
    var contentId: String?,
    var streamingFormat: String?,
    var streamType: String?,
    var hostname: String?,
    var quitSent: Boolean = false,
    var endingNotified: Boolean = false,
    var backgrounded: Boolean = false,
)
