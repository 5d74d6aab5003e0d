/*
 * Internal records for a joined namespace and its optional active session, plus the inputs for
 * starting and ending one; handle, token and active are var, so they can be cleared or replaced
 * while the IDs stay fixed.
 */
package com.zalsalin.optiview.lens

internal data class LensActiveSession(
    var handle: LensEngineHandle?,
    var token: LensToken?,
    val sessionId: String,
)

internal data class LensJoinedSession(
    val namespace: String,
    val adapter: LensAdapter,
    var active: LensActiveSession?,
)

internal data class LensStartRequest(
    val joined: LensJoinedSession,
    val token: LensToken,
    val sessionId: String,
    val contentId: String?,
    val streamType: String?,
)

internal data class LensEndRequest(
    val joined: LensJoinedSession,
    val active: LensActiveSession,
    val handle: LensEngineHandle,
)

private val AD_CID_EVENTS = setOf("as", "ae", "sk")
