/*
 * Keeps one process-wide reporting backend and hands out per-session handles that share a player
 * binding. Configuration flows through configure or useDevelopmentBackend into configuredBackend,
 * and the first join freezes it through lockBackend, so later conflicting configuration throws.
 * Each Handle owns its Transport and heartbeat timer, both released through its Teardown. Session
 * state, the shared lock and held events live in the Binding that PlayerBindings returns.
 * Integrator calls validate their input, take the binding lock, then act on the current session or
 * defer; transport flushes and heartbeat sends run after the synchronized blocks.
 */
package com.zalsalin.optiview.lens

import java.util.Properties

/**
 * Lens — the public entry point.
 *
 * Configure once with [configure] (or [useDevelopmentBackend]), then [join] a viewing session
 * and drive it through the returned [LensHandle].
 *
 * The production ingest URL is read from the system property `lens.ingest.url` (unset: production
 * reports go only to declared destinations); `lens.ingest.override` redirects the built-in queue.
 */
object Lens {

    /**
     * Null until configure, useDevelopmentBackend or the first join sets it; once non-null it can
     * only be set again to the same value, outside the test reset.
     */
    private var configuredBackend: EffectiveBackend? = null

    /** Process-wide registry key under which the first loaded copy records its identity. */
    private val duplicateCopyKey: String = listOf("com", "dolby", "optiview", "lens").joinToString(".")

    init {
        // Runs once, when the object is first used, so the duplicate check happens before this
        // copy serves any configure or join call.
        detectDuplicateCopy(System.getProperties())
    }

    /**
     * Latches the duplicate-copy identity in the given process-wide store.
     *
     * The identity is this object's class name plus the class's identity hash, so two copies in
     * one process, on different ClassLoaders, collide on the key with different identities.
     * Warns when another copy registered first. putIfAbsent keeps startup safe against two
     * threads reaching it at once.
     */
    internal fun detectDuplicateCopy(properties: Properties) {
        // identityHashCode differs per Class object, so the same class name loaded by two loaders
        // gives two strings, while repeated calls from one copy give the same string.
        val identity = "${javaClass.name}@${Integer.toHexString(System.identityHashCode(javaClass))}"
        // putIfAbsent returns the value already stored, or null when this call stored it, so the
        // first copy's identity stays and later copies see it.
        val existing = properties.putIfAbsent(duplicateCopyKey, identity)
        // A repeat call from the same copy finds its own identity and stays silent; only a
        // different identity warns, and nothing is thrown.
        if (existing != null && existing != identity) {
            warn(
                "Lens: another copy of the Lens SDK is loaded in this process " +
                    "($existing and $identity). " +
                    "Ship one Lens copy per app — see docs/distribution.md."
            )
        }
    }

    /** Configures the SDK backend and lifecycle flush. Call before any [join]. */
    @Synchronized
    fun configure(options: LensConfigureOptions) {
        // setBackend throws IllegalArgumentException if a different backend was already set or
        // locked by join, and then the flush setting below is not applied.
        setBackend(
            when (options.backend) {
                LensBackend.PRODUCTION -> EffectiveBackend.PRODUCTION
                LensBackend.DISABLED -> EffectiveBackend.DISABLED
            }
        )
        TransportRuntime.lifecycleFlush = options.lifecycleFlush
    }

    /**
     * Routes reports to a development ingest at [url]. Call before the first [join]; the
     * process-wide development URL can be set only once.
     */
    @Synchronized
    fun useDevelopmentBackend(url: String) {
        // Registering the same URL again is allowed; a different URL throws IllegalStateException
        // before anything changes.
        val registered = TransportRuntime.developmentIngestUrl
        if (registered != null && registered != url) {
            throw IllegalStateException("Lens: a development ingest URL is already registered")
        }
        // Stored only once setBackend accepts it, so a refused call leaves no URL behind.
        setBackend(EffectiveBackend.DEVELOPMENT)
        TransportRuntime.developmentIngestUrl = url
    }

    /**
     * Called only from synchronized methods, so the check and the set happen together; for
     * example, configure(PRODUCTION) followed by useDevelopmentBackend throws because PRODUCTION
     * differs from DEVELOPMENT.
     */
    private fun setBackend(backend: EffectiveBackend) {
        val current = configuredBackend
        if (current != null && current != backend) {
            throw IllegalArgumentException("Lens: backend is already locked to $current")
        }
        configuredBackend = backend
    }

    /** The effective backend, locking to PRODUCTION when none was configured. */
    @Synchronized
    private fun lockBackend(): EffectiveBackend {
        // Defaulting and writing back in one step means a join without prior configuration fixes
        // PRODUCTION, so a later configure(DISABLED) throws.
        val backend = configuredBackend ?: EffectiveBackend.PRODUCTION
        configuredBackend = backend
        return backend
    }

    /** Test-only seam. */
    internal fun resetConfigurationForTesting() {
        // Clears the backend and the development URL together under the object lock; the binding
        // reset runs after the lock is released.
        synchronized(this) {
            configuredBackend = null
            TransportRuntime.developmentIngestUrl = null
        }
        PlayerBindings.resetForTesting()
    }

    /** Joins a viewing session and returns its handle. */
    @Suppress("LongMethod", "CyclomaticComplexMethod")
    fun join(options: LensJoinOptions): LensHandle {
        // All option checks run before any handle, transport or binding exists, so a rejected join
        // allocates nothing and does not lock the backend.
        requireNamespace(options.namespace)
        requireHeartbeatMs(options.heartbeatMs)
        requireJoinBatch(options.batch)
        requirePlayer(options.player)
        // The heartbeat rule depends on whether the player is an adapter; setHeartbeatInterval
        // repeats the same check later.
        requireHeartbeatWithAdapter(options.heartbeatMs, options.player is LensPlayerAdapter)
        val handle = Handle(options, lockBackend())
        // Construction binds the player; joined then attaches the observer and starts heartbeats,
        // and it must finish before the handle is returned.
        handle.joined()
        return handle
    }

    /**
     * One integrator's view of a shared binding: the binding owns sessions and the lock, while the
     * handle owns its transport, timer, consent, listeners and ad content carry, and reacts to
     * binding callbacks as a SessionMember.
     */
    @Suppress("TooManyFunctions")
    private class Handle(options: LensJoinOptions, backend: EffectiveBackend) : LensHandle, SessionMember {
        private val namespace: String = options.namespace
        private val strict: Boolean = options.strict
        /**
         * toList copies the destinations, so later changes to the caller's collection do not reach
         * this transport.
         */
        private val transport: Transport = Transport(options.destinations.toList(), backend, options.batch)

        // Releases this handle's transport and heartbeat timer.
        private val teardown = Teardown()

        /**
         * Changes after join only through setHeartbeatInterval; zero means armHeartbeat arms no
         * timer.
         */
        private var heartbeatMs: Long = options.heartbeatMs
        private var consent: LensConsent = options.consent
        /**
         * Set only inside dispose; once true, public calls return early or return inert values.
         */
        private var disposed: Boolean = false
        private val sessionListeners: MutableList<SessionListenerRegistration> = mutableListOf()
        /**
         * Non-null exactly while a ticker is armed; it holds the stopper from teardown.add, and
         * several paths check it to avoid arming twice.
         */
        private var stopHeartbeat: (() -> Unit)? = null
        /**
         * Custom keys added to every heartbeat and to the session-end context.
         */
        private var heartbeatKeys: Map<String, Any?>? = null
        /**
         * Ad content ID set by an "as" event; it is cleared by ad end, skip, break end, session
         * start, session end and dispose.
         */
        private var adContentId: String? = null

        // Shared player binding this handle is registered on.
        private val binding: Binding

        /**
         * Captured at join, because on an adapter-joined player sessions are Lens-owned, and this
         * decides the warnings in the manual session calls.
         */
        private val joinedWithAdapter: Boolean = options.player is LensPlayerAdapter
        /**
         * Observer from bind that still needs attaching; null means joined goes straight to arming
         * the heartbeat.
         */
        private val pendingObserver: PlayerObserver?
        private val lock get() = binding.lock

        init {
            // Registered before binding so that a bind failure below still disposes the transport
            // through teardown.release.
            teardown.add { transport.dispose() }
            // If binding fails, release what this handle already set up before rethrowing.
            val pair =
                try {
                    PlayerBindings.bind(options.player, this, strict)
                } catch (e: Exception) {
                    teardown.release()
                    throw e
                }
            // bind returns the shared binding and an optional observer, which joined attaches
            // later.
            binding = pair.first
            pendingObserver = pair.second
        }

        /**
         * Completes the join: attaches the player observer when one was returned, then arms and
         * sends a first heartbeat if a session is (still) open.
         */
        fun joined() {
            val observer = pendingObserver
            if (observer == null) {
                val open =
                    synchronized(lock) {
                        // Skips arming when stopHeartbeat is already set, for example when
                        // sessionStarted armed a timer and sent a heartbeat during bind.
                        binding.current != null && stopHeartbeat == null && armHeartbeat()
                    }
                // The first heartbeat is sent outside the lock, after the timer is armed.
                if (open) beat()
            } else {
                // The session is sampled before attach because attaching may open or replace a
                // session.
                val sessionBeforeAttach = synchronized(lock) { binding.current }
                observer.attach()
                val open =
                    synchronized(lock) {
                        // A heartbeat is armed here only when attach left the same session in
                        // place; for example, null before attach and session A after gives no beat
                        // here.
                        sessionBeforeAttach != null && binding.current === sessionBeforeAttach &&
                            stopHeartbeat == null && armHeartbeat()
                    }
                if (open) beat()
            }
        }

        override fun startSession(options: LensStartSessionOptions): LensSession =
            synchronized(lock) {
                // Re-entry from a listener returns the binding's session, or an unregistered
                // session with a fresh ID, without validating or starting anything.
                if (binding.ignoreInsideListener()) {
                    // Inside a listener: report the current session without starting one.
                    return@synchronized binding.session ?: LensSession(options.sessionId ?: LensRuntime.sessionIdFactory())
                }
                // Validation comes after the listener check, so invalid options inside a listener
                // do not throw.
                options.sessionId?.let { requireSetupString(it, "sessionId") }
                options.contentId?.let { requireContentId(it) }
                options.streamingFormat?.let { requireStreamingFormat(it) }
                options.streamType?.let { requireStreamType(it) }
                // With a player, this call never starts a session; the warning appears only when
                // this handle joined with an adapter.
                if (binding.player != null && !disposed && joinedWithAdapter) {
                    warn("Lens: startSession() ignored — sessions on a player are Lens-owned")
                }
                if (disposed) {
                    // A disposed handle returns a throwaway session object that is not registered
                    // on the binding.
                    return@synchronized LensSession(options.sessionId ?: LensRuntime.sessionIdFactory())
                }
                // With a player, the binding decides which session to report.
                if (binding.player != null) return@synchronized binding.decide()
                binding.start(
                    SessionContext(
                        sessionId = options.sessionId,
                        contentId = options.contentId,
                        streamingFormat = options.streamingFormat,
                        streamType = options.streamType,
                    ),
                )
                binding.current!!.session
            }

        override fun endSession() {
            synchronized(lock) {
                // Ending a session by hand applies only to bindings without a player; listener
                // re-entry and disposed handles return without flushing.
                if (binding.ignoreInsideListener()) return
                if (disposed) return
                if (binding.player != null) {
                    if (joinedWithAdapter) {
                        warn("Lens: endSession() ignored — sessions on a player are Lens-owned")
                    }
                    return
                }
                if (binding.session != null) {
                    // An open session ends through the binding, and the method returns before the
                    // local cancel and flush below.
                    binding.end()
                    return
                }
                // With no session open, only this handle's timer stops; the flush then runs
                // outside the lock.
                cancelHeartbeat()
            }
            transport.flush()
        }

        override fun reportSourceChange(change: LensSourceChange) {
            synchronized(lock) {
                // Validation sits between the listener check and the disposed check, so a
                // malformed change is dropped silently inside a listener but throws even on a
                // disposed handle.
                if (binding.ignoreInsideListener()) return
                change.contentId?.let { requireContentId(it) }
                change.hostname?.let { requireHostname(it) }
                change.streamingFormat?.let { requireStreamingFormat(it) }
                if (disposed) return
                if (binding.player != null) {
                    if (joinedWithAdapter) {
                        warn("Lens: reportSourceChange() ignored — Lens observes the player source")
                    }
                    return
                }
                // Without an open session, a source change is ignored.
                val state = binding.current ?: return
                if (!change.newSession) {
                    // keep receives only the fields present in the change; start below fills the
                    // missing fields from the old state.
                    binding.keep(
                        SessionContext(
                            contentId = change.contentId,
                            streamingFormat = change.streamingFormat,
                            hostname = change.hostname,
                        ),
                    )
                    return
                }
                // The new session inherits any field the change leaves null, and streamType always
                // carries over; for example, a change with only contentId "b" keeps the old
                // format, type and hostname.
                binding.start(
                    SessionContext(
                        contentId = change.contentId ?: state.contentId,
                        streamingFormat = change.streamingFormat ?: state.streamingFormat,
                        streamType = state.streamType,
                        hostname = change.hostname ?: state.hostname,
                    ),
                )
            }
        }

        override val session: LensSession? get() = synchronized(lock) { if (disposed) null else binding.session }

        // Listeners are compared by identity, so adding the same listener twice registers it once.
        private class SessionListenerRegistration(val listener: LensSessionListener)

        /**
         * Re-adding the same listener returns a new closer for the existing registration, so
         * either closer removes it; a closer kept across a remove and re-add does nothing, because
         * the new registration is a different object.
         */
        override fun addSessionListener(listener: LensSessionListener): AutoCloseable =
            synchronized(lock) {
                /**
                 * After dispose, listeners are not stored and the returned closer does nothing.
                 */
                if (disposed) return@synchronized AutoCloseable { }
                val registration = sessionListeners.firstOrNull { it.listener === listener }
                    ?: SessionListenerRegistration(listener).also { sessionListeners.add(it) }
                AutoCloseable { synchronized(lock) { sessionListeners.remove(registration) } }
            }

        override fun removeSessionListener(listener: LensSessionListener) {
            synchronized(lock) { sessionListeners.removeAll { it.listener === listener } }
        }

        /**
         * Calls every attached listener for one lifecycle edge: a throwing listener is reported
         * and skipped, never aborts the rest. Iterates a snapshot so add/remove during a dispatch
         * is safe.
         */
        private fun notifySessionListeners(
            event: String,
            notify: (LensSessionListener) -> Unit,
        ) {
            // The contains check skips registrations removed by an earlier listener in the same
            // pass; a listener re-added during the pass is a new registration and is not in the
            // snapshot.
            for (registration in sessionListeners.toList()) {
                if (!sessionListeners.contains(registration)) continue
                try {
                    notify(registration.listener)
                } catch (error: Throwable) {
                    warn("Lens: session $event listener threw: $error")
                }
            }
        }

        override fun sessionChanged(session: LensSession?) = notifySessionListeners("change") { it.onSessionChange(session) }

        override fun sessionReportingStarted(session: LensSession) = notifySessionListeners("start") { it.onSessionStart(session) }

        override fun sessionWillEnd(session: LensSession) = notifySessionListeners("will-end") { it.onSessionWillEnd(session) }

        override fun <P : LensPayload> emit(
            type: LensEventType<P>,
            payload: P?,
        ) {
            // Typed events carry their wire code and no custom name.
            dispatch(type.wireCode, null, payload)
        }

        override fun emitCustom(
            name: String,
            payload: LensPayload?,
        ) {
            // Returns without sending when the name check fails.
            if (!checkedCustomEventName(name, strict)) return
            dispatch(CmcdEvent.CUSTOM_EVENT.code, name, payload)
        }

        override fun setHeartbeatPayload(payload: LensPayload?) {
            // Validate before taking the lock, like setHeartbeatInterval.
            val checked = checkedCustomKeys(payload?.custom, strict)
            synchronized(lock) { if (!disposed) heartbeatKeys = checked }
        }

        override fun setHeartbeatInterval(ms: Long) {
            // Both checks run before the lock, so an invalid interval throws without changing any
            // state.
            requireHeartbeatMs(ms)
            requireHeartbeatWithAdapter(ms, joinedWithAdapter)
            val beatNow =
                synchronized(lock) {
                    // The same interval returns early and keeps the current timer's phase; any
                    // other value cancels the timer and re-arms it.
                    if (disposed || ms == heartbeatMs) return
                    heartbeatMs = ms
                    armHeartbeat()
                }
            // A successful re-arm is followed by an immediate heartbeat sent outside the lock.
            if (beatNow) beat()
        }

        override fun flush() {
            synchronized(lock) { if (disposed) return }
            // Pending binding deliveries run before the transport flush, so events they enqueue
            // are part of this flush.
            binding.deliverPending()
            transport.flush()
        }

        override fun setConsent(consent: LensConsent) {
            val beatNow =
                synchronized(lock) {
                    if (disposed) return
                    if (this@Handle.consent == consent) return
                    this@Handle.consent = consent
                    // Denying consent drops events this handle held for a future session, and
                    // armHeartbeat then cancels the timer because consent is DENIED.
                    if (consent == LensConsent.DENIED) binding.dropHeld(this)
                    armHeartbeat()
                }
            if (consent == LensConsent.DENIED) {
                // The queue purge and the user ID clear run after the lock is released.
                transport.purge()
                UserIdRuntime.clear()
            }
            // When consent returns to GRANTED and a session is open, armHeartbeat re-arms the
            // timer and a heartbeat is sent at once.
            if (beatNow) beat()
        }

        override fun dispose() {
            // A no-op inside a listener.
            synchronized(lock) { if (binding.ignoreInsideListener()) return }
            // deliverPending runs before the disposed check and outside the lock.
            binding.deliverPending()
            val after =
                synchronized(lock) {
                    if (disposed) return
                    // teardownInTurn passes the block's result through, and the release callback
                    // from leave runs after the lock is dropped.
                    binding.teardownInTurn {
                        // The last handle on the binding ends the open session.
                        if (binding.session != null && binding.handles.size == 1) binding.end()
                        binding.dropHeld(this)
                        val release = binding.leave(this)
                        disposed = true
                        sessionListeners.clear()
                        adContentId = null
                        // The ticker itself stops in teardown.release below, so only the reference
                        // is cleared here.
                        stopHeartbeat = null
                        release
                    }
                }
            // Runs outside the handle lock.
            after?.invoke()
            // Stops the transport and any ticker registered through teardown.add.
            teardown.release()
        }

        // ---- SessionMember ----

        override fun sessionStarted() {
            adContentId = null
            // A new session clears the ad carry, then arms the timer and sends a heartbeat
            // directly, without going through binding.read.
            if (armHeartbeat()) heartbeatNow()
        }

        override fun sessionEnded() {
            adContentId = null
            cancelHeartbeat()
            transport.flush()
        }

        /**
         * When paused, the timer stops; when resumed, it is re-armed and beats only if no timer is
         * running, and otherwise the expression yields Unit.
         */
        override fun heartbeatPauseChanged() =
            if (binding.heartbeatsPaused()) {
                cancelHeartbeat()
            } else if (stopHeartbeat == null && armHeartbeat()) heartbeatNow() else Unit

        override fun flushTransport() {
            transport.flush()
        }

        override fun hasConsent(): Boolean = !disposed && consent == LensConsent.GRANTED

        override fun contributeSessionEndContext(keys: MutableMap<String, Any?>) {
            // putAll overwrites keys already in the map with the same name.
            heartbeatKeys?.let { keys.putAll(it) }
        }

        override fun deliver(
            event: LensEvent,
            heartbeat: Boolean,
        ) {
            // When a test sink is set, events go to it for every declared destination and skip the
            // transport queue; otherwise only transport.destinations receive them.
            val sink = LensRuntime.sink
            if (sink != null) {
                transport.declaredDestinations.forEach { d ->
                    if (deliverEligible(event, heartbeat, d)) sink(d, event)
                }
            } else {
                transport.destinations.forEach { d ->
                    if (deliverEligible(event, heartbeat, d)) transport.enqueue(d, event)
                }
            }
        }

        /** Builds and delivers a typed/custom event if a session is live, or holds it for the next one. */
        @Suppress("NestedBlockDepth", "ReturnCount")
        private fun dispatch(
            type: String,
            customName: String?,
            payload: LensPayload?,
        ) {
            // Payload validation runs before taking the lock.
            val keys = checkedCustomKeys(payload?.custom, strict)
            // Only events in AD_CID_EVENTS read a content ID, and only from a LensAdPayload; any
            // other payload type passes null to the check.
            val adCid =
                if (type in AD_CID_EVENTS) {
                    checkedContentId((payload as? LensAdPayload)?.contentId, strict)
                } else {
                    null
                }
            // Fast path: deliver directly when this handle reports the current session.
            synchronized(lock) {
                if (disposed || consent == LensConsent.DENIED) return
                if (binding.current == null && binding.player == null) return
                val current = binding.current
                // The fast path needs markSessionEndReporter to accept this handle; otherwise the
                // event goes through binding.read below.
                if (current != null && binding.markSessionEndReporter(this)) {
                    deliver(buildEvent(type, keys, customName, effectiveContentId(type, adCid))(current), heartbeat = false)
                    return
                }
            }
            // Otherwise go through the binding: deliver to the current session, or hold the event
            // until one opens.
            binding.read("an integrator event") {
                // The conditions are checked again, because state may have changed after the first
                // lock was released.
                synchronized(lock) {
                    if (disposed || consent == LensConsent.DENIED) return@read
                    if (binding.current == null && binding.player == null) return@read
                    val built = buildEvent(type, keys, customName, effectiveContentId(type, adCid))
                    // With a player but no session yet, the event is held and completed with
                    // whichever session opens, keeping the timestamp taken when it was built.
                    binding.current?.let { deliver(built(it), heartbeat = false) } ?: binding.hold(this) { opened ->
                        deliver(built(opened), heartbeat = false)
                    }
                }
            }
        }

        /**
         * Resolves the content ID an event carries and updates the ad carry: "as" sets it, "ae"/"sk"
         * use it (or their own) once and clear it, "abe" clears it, other events carry it. Caller
         * holds the lock.
         */
        private fun effectiveContentId(
            type: String,
            adCid: String?,
        ): String? =
            when (type) {
                "as" -> {
                    // For example, "as" with content ID X sets the carry to X, a following "ae"
                    // without an ID reports X and clears it, and a second "ae" reports null.
                    adContentId = adCid
                    adCid
                }
                "ae", "sk" -> (adCid ?: adContentId).also { adContentId = null }
                "abe" -> {
                    adContentId = null
                    null
                }
                else -> adContentId
            }

        /** Sends one heartbeat through the binding, under this handle's lock. */
        private fun beat() {
            // Goes through binding.read with this handle and takes the handle lock only inside it.
            binding.read("a heartbeat", this) {
                synchronized(lock) { heartbeatNow() }
            }
        }

        /** The timer entry point: a failing beat is reported and skipped so the next one still runs. */
        private fun tick() {
            try {
                beat()
            } catch (e: Exception) {
                // Only Exception is caught, so an Error still propagates out of the ticker
                // callback.
                warn("Lens: heartbeat tick failed and was skipped: $e")
            }
        }

        private fun heartbeatNow() {
            // The caller holds the lock; session, disposal, consent and pause are rechecked
            // because the timer can fire after any of them changed.
            val current = binding.current ?: return
            if (disposed || consent == LensConsent.DENIED || binding.heartbeatsPaused()) return
            deliver(buildEvent(CmcdEvent.TIME_INTERVAL.code, heartbeatKeys)(current), heartbeat = true)
        }

        /**
         * Reads the time and playback moment now and returns the constructor that builds the
         * event once a session state is known.
         */
        private fun buildEvent(
            type: String,
            keys: Map<String, Any?>?,
            customName: String? = null,
            contentId: String? = null,
        ): (SessionState) -> LensEvent {
            // Time and playback moment are captured when buildEvent is called, not when the
            // returned function runs, so held events keep their original moment.
            val tm = LensRuntime.now()
            val moment = binding.moment(binding.state(), tm)
            // A passed content ID overrides the session's; hostname and player fields are read
            // from the binding when the function runs.
            return { state ->
                LensEvent(
                    type = type,
                    customName = customName,
                    namespace = namespace,
                    keys = keys,
                    timestamp = tm,
                    session = state.session,
                    contentId = contentId ?: state.contentId,
                    streamingFormat = state.streamingFormat,
                    streamType = state.streamType,
                    hostname = binding.hostname(state),
                    playbackState = moment.playbackState,
                    playerName = binding.player?.playerName,
                    playerVersion = binding.player?.playerVersion,
                    status = moment.status,
                )
            }
        }

        /** Arms the heartbeat timer when due and not paused. Returns whether one was armed. */
        private fun armHeartbeat(): Boolean {
            // Always cancels first, so every call leaves at most one ticker, and a false return
            // means no timer is running.
            cancelHeartbeat()
            if (disposed || binding.current == null || consent == LensConsent.DENIED || heartbeatMs == 0L) {
                return false
            }
            if (binding.heartbeatsPaused()) return false
            // teardown.add returns the stopper, so the ticker stops through either cancelHeartbeat
            // or teardown.release.
            stopHeartbeat =
                teardown.add(LensRuntime.ticker(heartbeatMs) { tick() })
            return true
        }

        private fun cancelHeartbeat() {
            stopHeartbeat?.invoke()
            stopHeartbeat = null
        }

        private fun matches(
            destination: LensDestination,
            event: LensEvent,
        ): Boolean =
            destination.filter?.let { filter ->
                if (filter.namespaces != null && event.namespace !in filter.namespaces) return false
                // Custom events match on their custom name and typed events on their wire type,
                // and a null list means no restriction; for example, a filter listing one custom
                // name passes that event and drops all typed events.
                if (filter.events != null && (event.customName ?: event.type) !in filter.events) return false
                true
            } ?: true

        /**
         * Whether a destination takes heartbeats: its own [LensDestination.heartbeat] setting, or
         * by default only CMCD destinations.
         */
        private fun takesHeartbeat(destination: LensDestination): Boolean =
            destination.heartbeat ?: (destination.format == LensFormat.CMCD)

        /** Whether [destination] should receive [event]. */
        private fun deliverEligible(
            event: LensEvent,
            heartbeat: Boolean,
            destination: LensDestination,
        ): Boolean = matches(destination, event) && (!heartbeat || takesHeartbeat(destination))

    }
}

/** Wire codes of the ad events. */
internal val AD_CID_EVENTS = setOf(
    "as",
    "ae",
    "sk"
)
