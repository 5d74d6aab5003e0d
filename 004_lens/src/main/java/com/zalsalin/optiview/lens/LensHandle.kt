/*
 * Controls a current session, exposed as the nullable session, along with its listeners, typed or
 * custom events, heartbeat settings, consent, flushing and disposal.
 */
package com.zalsalin.optiview.lens

interface LensHandle {
    fun startSession(options: LensStartSessionOptions = LensStartSessionOptions.Builder().build()): LensSession
    fun endSession()
    val session: LensSession?
    fun addSessionListener(listener: LensSessionListener): AutoCloseable
    fun removeSessionListener(listener: LensSessionListener)
    fun reportSourceChange(change: LensSourceChange)

    /**
     * The payload must match the event kind's type argument, so ad events reject a plain
     * LensPayload at compile time.
     */
    fun <P : LensPayload> emit(type: LensEventType<P>, payload: P? = null)
    fun emitCustom(name: String, payload: LensPayload? = null)

    fun setHeartbeatPayload(payload: LensPayload? = null)
    fun setHeartbeatInterval(ms: Long)
    fun setConsent(consent: LensConsent)
    fun flush()
    fun dispose()
}
