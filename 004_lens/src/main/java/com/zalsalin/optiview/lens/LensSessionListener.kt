package com.zalsalin.optiview.lens

/** Optional session-lifecycle callback. */
interface LensSessionListener {
    /** A session started. */
    fun onSessionStart(session: LensSession) {}

    /**
     * The session is valid for this callback, but will become invalid after this callback returns.
     */
    fun onSessionWillEnd(session: LensSession) {}

    /** The active session changed (a session started or ended). Null is no-session. */
    fun onSessionChange(session: LensSession?) {}
}
