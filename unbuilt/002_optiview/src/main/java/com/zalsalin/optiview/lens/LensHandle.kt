/*
 * Per-instance API: start and end a session, report source changes, emit typed or custom events,
 * tune the heartbeat, set consent, flush and dispose.
 */
package com.zalsalin.optiview.lens

interface LensHandle {
    /**
     * When the caller passes no options, a default LensStartSessionOptions instance is used.
     */
    fun startSession(options: LensStartSessionOptions = LensStartSessionOptions()): LensSession

    fun endSession()

    val session: LensSession?

    fun reportSourceChange(change: LensSourceChange)

    /**
     * The payload is optional, and its type is bound to the event type's payload parameter.
     */
    fun <P : LensPayload> emit(
        type: LensEventType<P>,
        payload: P? = null,
    )

    fun emitCustom(name: String, payload: LensPayload? = null)

    fun setHeartbeatPayload(payload: LensPayload? = null)
    fun setHeartbeatInterval(ms: Long)

    fun setConsent(consent: LensConsent)

    fun flush()

    fun dispose()
}
