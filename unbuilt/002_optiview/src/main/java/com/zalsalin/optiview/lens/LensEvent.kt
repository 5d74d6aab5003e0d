/*
 * Carries one event: its type, optional custom name, namespace, key map, timestamp and session,
 * plus optional content and playback fields.
 */
package com.zalsalin.optiview.lens

class LensEvent(
    val type: String,
    val customName: String?,
    val namespace: String,
    val keys: Map<String, Any?>?,
    val timestamp: Long,
    val session: LensSession,
    val contentId: String? = null,
    val streamingFormat: String? = null,
    val streamType: String? = null,
    val hostname: String? = null,
    val playbackState: String? = null,
)
