/*
 * Holds one event with its namespace, timestamp and session, plus optional content and player
 * details that default to null. The internal constructor means only code in this module can create
 * one. The status map is internal too, so public callers can't see it.
 */
package com.zalsalin.optiview.lens

public class LensEvent internal constructor(
    public val type: String,
    public val customName: String?,
    public val namespace: String,
    public val keys: Map<String, Any?>?,
    public val timestamp: Long,
    public val session: LensSession,
    public val contentId: String? = null,
    public val streamingFormat: String? = null,
    public val streamType: String? = null,
    public val hostname: String? = null,
    public val playbackState: String? = null,
    public val playerName: String? = null,
    public val playerVersion: String? = null,
    /** Raw CMCD status codes. */
    internal val status: Map<CmcdKey, Any?>? = null,
)
