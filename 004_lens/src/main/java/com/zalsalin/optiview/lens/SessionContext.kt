package com.zalsalin.optiview.lens

/**
 * The session-scoped context: content, streaming format, stream type and host.
 */
class SessionContext(
    /** The session id, if known. */
    val sessionId: String? = null,
    var contentId: String? = null,
    var streamingFormat: String? = null,
    var streamType: String? = null,
    var hostname: String? = null,
)
