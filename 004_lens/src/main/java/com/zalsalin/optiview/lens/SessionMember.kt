/*
 * Declares the callbacks a session participant implements. PlayerBindings.bind() attaches one such
 * member to a player's Binding, playerless ones included.
 */
package com.zalsalin.optiview.lens

/** A participant in a session, told of its lifecycle and handed its events. */
interface SessionMember {
    fun deliver(event: LensEvent, heartbeat: Boolean)
    fun sessionReportingStarted(session: LensSession)
    fun sessionWillEnd(session: LensSession)
    fun sessionStarted()
    fun sessionEnded()
    fun heartbeatPauseChanged()
    fun flushTransport()
    fun sessionChanged(session: LensSession?)
    fun hasConsent(): Boolean
    fun contributeSessionEndContext(keys: MutableMap<String, Any?>)
}
