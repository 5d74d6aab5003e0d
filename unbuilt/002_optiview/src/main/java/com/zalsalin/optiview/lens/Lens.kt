/*
 * Coordinates analytics for media players across one process: it locks a single backend and groups
 * the handles joined on the same player object into a shared Binding. A backend is fixed by
 * configure, by useDevelopmentBackend, or implicitly by the first join. A handle's startSession
 * either mints a SessionState on its binding or joins the one another handle minted. Public emits,
 * heartbeats and SDK-generated `c`/`h`/`ps` events all pass the session, disposal and consent
 * checks under the binding's lock before the single deliver step. That step fans each event out to
 * a host sink or to the handle's transport queues. Ending, rolling over, or disposing the last
 * handle sends exactly one `ps` quit per session, routed through a consenting handle.
 */
package com.zalsalin.optiview.lens

import java.util.IdentityHashMap
import java.util.Properties

@OptIn(LensInternal::class)
object Lens {

    /** The backend the first [configure] call committed to (irreversible). */
    private var configuredBackend: EffectiveBackend? = null

    /**
     * Duplicate-copy detection: every loaded copy of the SDK registers a tag
     * under the same System property; a different tag already present means
     * another copy is loaded in this process.
     */
    private val duplicateCopyKey = listOf("com", "dolby", "optiview", "lens").joinToString(".")

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so duplicateCopyKey
     * must stay above this block or it would still be null here; the check runs once per loaded
     * copy of the object.
     */
    init {
        detectDuplicateCopy(System.getProperties())
    }

    /**
     * Identity keys mean two distinct player objects that are equal by equals() still get separate
     * bindings; every access synchronizes on the map itself.
     */
    private val anchorBindings: IdentityHashMap<Any, Binding> = IdentityHashMap()

    internal fun detectDuplicateCopy(props: Properties) {
        // The tag includes the identity hash of this Class object, so each class loader's copy of
        // Lens produces its own tag while repeated calls from the same copy produce the same one.
        val thisTag = "${Lens::class.java.name}@${Integer.toHexString(System.identityHashCode(Lens::class.java))}"
        // Properties is a Hashtable, so putIfAbsent is atomic: the first copy stores its tag and
        // gets null back, and a later copy receives that earlier tag.
        val prior = props.putIfAbsent(duplicateCopyKey, thisTag)
        if (prior != null && prior != thisTag) {
            warn("Lens: another copy of the Lens SDK is loaded in this process ($prior and $thisTag). Ship one Lens copy per app — see docs/distribution.md.")
        }
    }

    /** Locks the backend; a value different from the one already locked throws. */
    private fun setBackend(next: EffectiveBackend) {
        // Not synchronized itself; every caller holds the Lens monitor through @Synchronized.
        // Example: configure(PRODUCTION) then configure(PRODUCTION) passes, but a following
        // configure(DISABLED) throws.
        val current = configuredBackend
        if (current != null && current != next) throw IllegalArgumentException("Lens: backend is already locked to $current")
        configuredBackend = next
    }

    /** The first [join] locks an unset backend to PRODUCTION here — join
     *  never surfaces configure errors and is never rejected. */
    @Synchronized
    private fun lockBackend(): EffectiveBackend {
        // Whatever configure chose wins (DISABLED stays DISABLED); only an unset backend becomes
        // PRODUCTION, after which a configure with a different value throws.
        val effective = configuredBackend ?: EffectiveBackend.PRODUCTION
        configuredBackend = effective
        return effective
    }

    /** Shared per-anchor state: handles + the synchronously-minted session. */
    class Binding(val anchor: Any?) {
        /**
         * Monitor shared by every handle on the anchor; all session, consent and delivery state
         * changes for the binding happen while holding it.
         */
        val lock: Any = Object()
        val handles: MutableList<Handle> = mutableListOf()
        /**
         * Null when no session is running; replaced wholesale on every mint or rollover.
         */
        var current: SessionState? = null
    }

    /**
     * The content, format and host fields are updated in place by non-rollover source changes.
     * minter is the only handle whose endSession ends the session, and quitSent guarantees a
     * single `ps` per session.
     */
    class SessionState(
        val session: LensSession,
        var contentId: String?,
        var streamingFormat: String?,
        var streamType: String?,
        var hostname: String?,
        val minter: Handle,
        var quitSent: Boolean = false)

    /** A null anchor gets a private binding; otherwise handles on the same
     *  anchor share one binding. */
    private fun bindingFor(anchor: Any?): Binding {
        /**
         * A null anchor gets a fresh binding that is never stored, so that handle shares its
         * session with no one.
         */
        if (anchor == null) return Binding(null)
        return synchronized(anchorBindings) {
            // getOrPut under the map lock lets two concurrent joins on one anchor receive the same
            // Binding instance.
            anchorBindings.getOrPut(anchor) { Binding(anchor) }
        }
    }

    /** Ends any running session on the binding (quit + flush) and mints a new one. */
    private fun mintSession(binding: Binding, minter: Handle, context: LensStartSessionOptions) {
        // Quitting and flushing before replacing current means the old session's queued events
        // leave ahead of anything tagged with the new session.
        val previous = binding.current
        if (previous != null) {
            emitQuit(binding, previous)
            for (handle in binding.handles) handle.flushTransport()
        }
        // A caller-supplied sessionId wins; otherwise the runtime factory generates one.
        val sessionId = context.sessionId ?: LensRuntime.sessionIdFactory()
        binding.current = SessionState(
            LensSession(sessionId),
            context.contentId,
            context.streamingFormat,
            context.streamType,
            null,
            minter)
        // Each handle resets its ad content id; only handles that already called startSession arm
        // a heartbeat.
        for (handle in binding.handles) handle.sessionStarted()
    }

    /** Either rolls the binding over to a new session or updates the current
     *  one in place, reporting content (`c`) and host (`h`) changes. */
    private fun applySourceChange(binding: Binding, reporter: Handle, change: LensSourceChange) {
        // A source change with no running session is ignored entirely.
        val current = binding.current ?: return
        if (change.newSession) {
            emitQuit(binding, current)
            for (handle in binding.handles) handle.flushTransport()
            // The new session inherits every field the change leaves null, always keeps streamType
            // and the original minter, and starts with quitSent false.
            binding.current = SessionState(
                LensSession(LensRuntime.sessionIdFactory()),
                change.contentId ?: current.contentId,
                change.streamingFormat ?: current.streamingFormat,
                current.streamType,
                change.hostname ?: current.hostname,
                current.minter)
            for (handle in binding.handles) handle.sessionStarted()
        } else {
            // A change counts only when both old and new values are non-null and differ. Example:
            // contentId "a" replacing null is stored silently, while "b" replacing "a" emits `c`.
            val contentChanged = change.contentId != null && current.contentId != null &&
                change.contentId != current.contentId
            val hostChanged = change.hostname != null && current.hostname != null &&
                change.hostname != current.hostname
            change.contentId?.let { current.contentId = it }
            change.streamingFormat?.let { current.streamingFormat = it }
            change.hostname?.let { current.hostname = it }
            // Without a consenting handle the fields are still updated, but no `c`/`h` event goes
            // out.
            val router = sessionRouter(binding, current) ?: return
            if (contentChanged) router.deliverSessionEvent("c", current, null)
            if (hostChanged) router.deliverSessionEvent("h", current, change.hostname)
        }
    }

    /** The consenting minter delivers session-level events; otherwise the
     *  first consenting handle. */
    private fun sessionRouter(binding: Binding, current: SessionState): Handle? {
        // Only GRANTED consent counts here, whereas dispatch drops events only on DENIED. Example:
        // minter A has revoked consent and handle B is granted, so B routes.
        val consenting = binding.handles.filter { it.hasConsent() }
        return consenting.firstOrNull { it === current.minter } ?: consenting.firstOrNull()
    }

    private fun endBindingSession(binding: Binding) {
        // Also called from dispose, so the quit goes out before handles cancel heartbeats and
        // flush in sessionEnded.
        val current = binding.current ?: return
        emitQuit(binding, current)
        binding.current = null
        for (handle in binding.handles) handle.sessionEnded()
    }

    /** Sends the session's single `ps` quit, merged with every consenting
     *  handle's last heartbeat payload. */
    private fun emitQuit(binding: Binding, current: SessionState) {
        // The flag is set before the router lookup, so a session with no consenting handle is
        // still marked quit and never sends a `ps` later.
        if (current.quitSent) return
        current.quitSent = true
        val router = sessionRouter(binding, current) ?: return
        val context = LinkedHashMap<String, Any?>()
        // putAll in handle order: when two handles use the same key, the later handle's value
        // wins.
        for (handle in binding.handles) {
            if (handle.hasConsent()) handle.contributeQuitContext(context)
        }
        // An empty merged map is sent as a null payload rather than an empty object.
        router.deliverQuit(current, if (context.isEmpty()) null else context)
    }

    /** Sets the single process-wide [LensBackend] and the host's lifecycle
     *  strategy. Idempotent for the same value, throws for a different one.
     *  The first [join] locks an unset backend to PRODUCTION. */
    @Synchronized
    fun configure(options: LensConfigureOptions) {
        // Exhaustive mapping of the public enum onto the internal one; DEVELOPMENT is reachable
        // only through useDevelopmentBackend.
        val next = when (options.backend) {
            LensBackend.PRODUCTION -> EffectiveBackend.PRODUCTION
            LensBackend.DISABLED -> EffectiveBackend.DISABLED
        }
        setBackend(next)
        // Runs only after setBackend accepts the value, so a rejected configure leaves the
        // lifecycle strategy unchanged.
        TransportRuntime.lifecycleFlush = options.lifecycleFlush
    }

    /** Development backend: registers a development ingest URL. Sticky — a
     *  different URL, or a backend already locked to another value, throws. */
    @Synchronized
    fun useDevelopmentBackend(url: String) {
        // Repeating the same URL is a no-op; a second, different URL throws before the backend is
        // touched.
        val current = TransportRuntime.developmentIngestUrl
        if (current != null && current != url) throw IllegalStateException("Lens: a development ingest URL is already registered")
        // Stored only once setBackend accepts it, so a refused call leaves no URL behind.
        setBackend(EffectiveBackend.DEVELOPMENT)
        TransportRuntime.developmentIngestUrl = url
    }

    @Synchronized
    internal fun resetConfigurationForTesting() {
        // Clears the backend lock, the development URL and every anchor binding, so the next join
        // or configure starts from an unset state.
        configuredBackend = null
        TransportRuntime.developmentIngestUrl = null
        synchronized(anchorBindings) { anchorBindings.clear() }
    }

    /**
     * Joins Lens for one player anchor: validates the namespace, heartbeat
     * interval and batch settings, resolves the backend (join never surfaces
     * a configure error and is never rejected), and registers a handle on the
     * anchor's binding. Emits nothing and mints no session.
     */
    fun join(options: LensJoinOptions): LensHandle {
        // Validation throws before lockBackend, so a rejected join never fixes the backend.
        requireNamespace(options.namespace)
        requireHeartbeatMs(options.heartbeatMs)
        requireJoinBatch(options.batch)
        // Constructing the Handle is what attaches it to the anchor's binding.
        return Handle(options, lockBackend())
    }

    class Handle(options: LensJoinOptions, backend: EffectiveBackend) : LensHandle {
        /**
         * Initializers run top to bottom, so binding is assigned before lock reads it.
         */
        private val binding: Binding = bindingFor(options.player)
        private val lock: Any = binding.lock
        private val namespace: String = options.namespace
        private val strict: Boolean = options.strict
        /**
         * Each handle owns its own transport over a copy of the declared destinations.
         */
        private val transport = Transport(options.destinations.toList(), backend, options.batch)
        private val teardown = Teardown()
        private var consent: LensConsent = options.consent
        private var heartbeatMs: Long = options.heartbeatMs
        private var disposed: Boolean = false
        /**
         * Set by startSession and cleared by sessionEnded; sessionStarted arms a heartbeat only
         * while it is true.
         */
        private var signaled: Boolean = false
        /**
         * Content id of the ad break in progress, applied to events until the break ends.
         */
        private var adContentId: String? = null
        private var heartbeatKeys: Map<String, Any?>? = null
        /**
         * Cancels the current ticker; null when no heartbeat is armed.
         */
        private var stopHeartbeat: (() -> Unit)? = null

        init {
            // The transport is released together with the rest of the teardown.
            teardown.add { transport.dispose() }
            // Bound inside the constructor so two racing join() calls on the
            // same anchor both see each other.
            synchronized(lock) { binding.handles.add(this) }
        }

        /**
         * Reports null after dispose even while other handles keep the binding's session alive.
         */
        override val session: LensSession?
            get() = synchronized(lock) {
                if (disposed) null else binding.current?.session
            }

        override fun <P : LensPayload> emit(type: LensEventType<P>, payload: P?) {
            // Public events travel on their type's wire code with no custom name.
            dispatch(type.wireCode, null, payload)
        }

        override fun emitCustom(name: String, payload: LensPayload?) {
            // Names failing the check are dropped without sending anything.
            if (!checkedCustomEventName(name, strict)) return
            dispatch("ce", name, payload)
        }

        /**
         * The per-event checks (custom keys, ad content id) run outside the
         * lock; the session snapshot, consent check and delivery are
         * serialized per binding, so an event never straddles a concurrent
         * [setConsent] transition. Events are dropped when there is no
         * session, the handle is disposed, or consent is denied.
         */
        private fun dispatch(type: String, customName: String?, payload: LensPayload?) {
            val custom = payload?.custom.checkedCustomKeys(strict)
            // The ad content id is read only for AD_CID_EVENTS types, and only from a
            // LensAdPayload.
            val adCid = if (type in AD_CID_EVENTS) checkedContentId((payload as? LensAdPayload)?.contentId, strict) else null
            synchronized(lock) {
                // This return leaves dispatch entirely, since synchronized takes an inline lambda.
                val current = binding.current ?: return
                if (disposed || consent == LensConsent.DENIED) return
                val effectiveType = type
                // Called under the lock because it updates adContentId.
                val effectiveCid = effectiveContentId(type, adCid, current.contentId)
                deliver(
                    LensEvent(
                        type = effectiveType,
                        customName = customName,
                        namespace = namespace,
                        customPayload = custom,
                        timeSinceEpochMs = LensRuntime.now(),
                        lensSession = current.session,
                        contentId = effectiveCid,
                        streamingFormat = current.streamingFormat,
                        streamType = current.streamType),
                    heartbeat = false)
            }
        }

        /**
         * Trace: "as" with "ad1" stores and returns ad1; a later "x" returns ad1; an "ae" without
         * its own id returns ad1 and clears it; the next event returns the session's contentId.
         * "abe" clears the stored id immediately.
         */
        private fun effectiveContentId(type: String, adCid: String?, sessionCid: String?): String? = when (type) {
            "as" -> {
                adContentId = adCid; adCid ?: sessionCid
            }
            "abe" -> {
                adContentId = null; sessionCid
            }
            "ae", "sk" -> {
                val effective = adCid ?: adContentId ?: sessionCid
                adContentId = null
                effective
            }
            else -> adContentId ?: sessionCid
        }

        /** One SDK-emitted `t` through the same scope/consent/fan-out as
         *  [emit], carrying the last heartbeat payload. */
        private fun heartbeat() {
            // An exception from one tick is logged and swallowed instead of being thrown into the
            // ticker's callback.
            try {
                synchronized(lock) {
                    val current = binding.current ?: return
                    if (disposed || consent == LensConsent.DENIED) return
                    deliver(
                        LensEvent(
                            type = "t",
                            customName = null,
                            namespace = namespace,
                            customPayload = heartbeatKeys,
                            timeSinceEpochMs = LensRuntime.now(),
                            lensSession = current.session,
                            contentId = current.contentId,
                            streamingFormat = current.streamingFormat,
                            streamType = current.streamType),
                        heartbeat = true)
                }
            } catch (error: Exception) {
                warn("Lens: heartbeat tick failed and was skipped: $error")
            }
        }

        private fun matches(descriptor: LensDestination, event: LensEvent): Boolean {
            // A destination without a filter accepts every event.
            val filter = descriptor.filter ?: return true
            if (filter.namespaces != null && event.namespace !in filter.namespaces) return false
            // A null list leaves that dimension unrestricted; custom events are matched by their
            // name, all others by wire code.
            if (filter.events != null && (event.customName ?: event.type) !in filter.events) return false
            return true
        }

        private fun takesHeartbeat(descriptor: LensDestination): Boolean =
            descriptor.heartbeat ?: (descriptor.format == LensFormat.CMCD)

        /** The single fan-out step: each destination is gated by [matches]
         *  plus the heartbeat rule ([takesHeartbeat]). With a host sink
         *  registered, eligible declared destinations go to the sink;
         *  otherwise the event is enqueued on the transport. */
        private fun deliver(event: LensEvent, heartbeat: Boolean) {
            fun eligible(descriptor: LensDestination): Boolean =
                matches(descriptor, event) && (!heartbeat || takesHeartbeat(descriptor))

            // The sink is read on every event, so registering or removing it switches routing for
            // the next delivery.
            val sink = LensRuntime.sink
            if (sink != null) {
                for (descriptor in transport.declaredDestinations) {
                    if (eligible(descriptor)) sink(descriptor, event)
                }
            } else {
                for (descriptor in transport.destinations) {
                    if (eligible(descriptor)) transport.enqueue(descriptor, event)
                }
            }
        }

        /**
         * Arms the heartbeat ticker when all gates pass — not disposed, the
         * binding has a session, consent ≠ denied — and `heartbeat_interval != 0`.
         */
        private fun armHeartbeat() {
            // Cancelling first means a re-arm never leaves two tickers running.
            stopHeartbeat?.invoke()
            stopHeartbeat = null
            // The gates do not include signaled, so callers decide whether arming is wanted.
            if (disposed || binding.current == null || consent == LensConsent.DENIED || heartbeatMs == 0L) return
            // teardown.add hands back a remover, so dispose can stop this ticker even when
            // stopHeartbeat is never invoked.
            stopHeartbeat = teardown.add(LensRuntime.ticker(heartbeatMs) { heartbeat() })
            // An immediate tick means the first heartbeat does not wait a full interval.
            heartbeat()
        }

        private fun cancelHeartbeat() {
            stopHeartbeat?.invoke()
            stopHeartbeat = null
        }

        override fun startSession(options: LensStartSessionOptions): LensSession {
            // All validation happens before the lock, so invalid options throw without changing
            // any state.
            options.sessionId?.let { requireSetupString(it, "sessionId") }
            options.contentId?.let { requireContentId(it) }
            options.streamingFormat?.let { requireStreamingFormat(it) }
            options.streamType?.let { requireStreamType(it) }
            return synchronized(lock) {
                // Disposed: return a standalone session; do not touch the
                // binding or arm anything.
                if (disposed) {
                    // The standalone session is attached to nothing: no events, heartbeat or
                    // binding change follow.
                    val sessionId = options.sessionId ?: LensRuntime.sessionIdFactory()
                    return@synchronized LensSession(sessionId)
                }
                val current = binding.current
                // Set on both paths, so this handle arms heartbeats for later sessions on the
                // binding as well.
                signaled = true
                // Example: A starts a session, then B calls startSession, so B receives A's
                // session and its own options are ignored. If A calls again, the old session is
                // quit and a new one is minted.
                if (current != null && current.minter !== this) {
                    // A session started by another handle is shared: this
                    // handle joins it and arms its heartbeat.
                    armHeartbeat()
                    return@synchronized current.session
                }
                mintSession(binding, this, options) // mints a new session
                // mintSession has just assigned current, so it is non-null here.
                binding.current!!.session
            }
        }

        override fun endSession() {
            synchronized(lock) {
                if (disposed) return
                val current = binding.current
                if (current != null && current.minter !== this) {
                    // Only the minter may end a shared session; other handles should dispose
                    // instead.
                    warn("Lens: endSession() ignored — the session is shared and was not started by this handle")
                    return
                }
                if (current == null) {
                    // Idempotent no-op without a session (still drains below).
                    cancelHeartbeat()
                } else {
                    // sessionEnded, run on every handle including this one, already flushes this
                    // transport, so the return skips the second flush.
                    endBindingSession(binding)
                    return
                }
            }
            // Flushing happens outside the lock so draining does not block the other handles on
            // the binding.
            transport.flush()
        }

        override fun reportSourceChange(change: LensSourceChange) {
            // Values are validated before taking the lock, so invalid input throws without
            // changing state.
            change.contentId?.let { requireContentId(it) }
            change.hostname?.let { requireHostname(it) }
            change.streamingFormat?.let { requireStreamingFormat(it) }
            synchronized(lock) {
                if (disposed) return
                applySourceChange(binding, this, change)
            }
        }

        fun sessionStarted() {
            // Called under the binding lock from mintSession or a rollover; any ad break from the
            // previous session is forgotten.
            adContentId = null
            // The heartbeat arms only for a handle that has called startSession.
            if (signaled) armHeartbeat()
        }

        fun sessionEnded() {
            adContentId = null
            // Cleared so this handle will not heartbeat in a later session until it calls
            // startSession again.
            signaled = false
            cancelHeartbeat()
            transport.flush()
        }

        /**
         * Only the disposal check needs the lock; the flush itself runs outside it.
         */
        override fun flush() {
            synchronized(lock) {
                if (disposed) return
            }
            transport.flush()
        }

        override fun setConsent(consent: LensConsent) {
            synchronized(lock) {
                // Setting the current value again does nothing, so no extra tick is sent.
                if (disposed || this.consent == consent) return
                this.consent = consent
                // DENIED cancels the ticker; any other value re-arms it, which sends an immediate
                // tick.
                armHeartbeat() // adjusts / re-arms at the stored interval
            }
            // On revocation the queue is purged and the user id cleared,
            // outside the lock.
            if (consent == LensConsent.DENIED) {
                // Only this handle's queue is purged.
                transport.purge()
                UserIdRuntime.clear()
            }
        }

        override fun setHeartbeatInterval(ms: Long) {
            // Example: switching from 10000 to 0 cancels the ticker, because armHeartbeat returns
            // before re-arming at zero.
            requireHeartbeatMs(ms)
            synchronized(lock) {
                if (disposed || ms == heartbeatMs) return
                heartbeatMs = ms
                armHeartbeat()
            }
        }

        override fun setHeartbeatPayload(payload: LensPayload?) {
            // Checked outside the lock; the next tick and any quit use the new keys without
            // re-arming.
            val keys = payload?.custom.checkedCustomKeys(strict)
            synchronized(lock) {
                if (!disposed) heartbeatKeys = keys
            }
        }

        override fun dispose() {
            synchronized(lock) {
                if (disposed) return
                // The last handle on a binding ends its session.
                if (binding.current != null && binding.handles.size == 1) endBindingSession(binding)
                binding.handles.remove(this)
                // Retire an orphaned anchor binding so its lock/handles/session
                // are released once no handle uses the anchor.
                val anchor = binding.anchor
                // Only stored bindings are removed; a null-anchor binding was never in the map.
                if (anchor != null && binding.handles.isEmpty()) {
                    synchronized(anchorBindings) { anchorBindings.remove(anchor) }
                }
                disposed = true
                adContentId = null
                // The ticker stays registered with teardown and is stopped by the release below,
                // outside the lock.
                stopHeartbeat = null
            }
            teardown.release()
        }

        /** Flushes this handle's transport; used before a new session is
         *  minted on the binding so earlier events go out first. */
        fun flushTransport() = transport.flush()

        /** True when this handle may receive session-level events. */
        fun hasConsent(): Boolean = !disposed && consent == LensConsent.GRANTED

        /** Collects this handle's last-known heartbeat payload. */
        fun contributeQuitContext(context: MutableMap<String, Any?>) {
            // Called only for consenting handles, from emitQuit.
            heartbeatKeys?.let { context.putAll(it) }
        }

        /** Delivers the implicit session-quit `ps`: merged heartbeat payload
         *  + `q` stop reason, routed like a heartbeat. */
        fun deliverQuit(state: SessionState, context: Map<String, Any?>?) {
            // Uses the "lens" namespace, so destination namespace filters must list it to receive
            // quits, and heartbeat routing limits them to heartbeat-taking destinations.
            deliver(
                LensEvent(
                    type = "ps",
                    customName = null,
                    namespace = "lens",
                    customPayload = context,
                    timeSinceEpochMs = LensRuntime.now(),
                    lensSession = state.session,
                    contentId = state.contentId,
                    streamingFormat = state.streamingFormat,
                    streamType = state.streamType,
                    stopReason = "q"),
                heartbeat = true)
        }

        /** Delivers an SDK-emitted `c`/`h` session event without payload. */
        fun deliverSessionEvent(type: String, state: SessionState, hostname: String?) {
            // Routed with heartbeat = false, so every destination that passes the filter receives
            // it; hostname is set only for `h`.
            deliver(
                LensEvent(
                    type = type,
                    customName = null,
                    namespace = "lens",
                    customPayload = null,
                    timeSinceEpochMs = LensRuntime.now(),
                    lensSession = state.session,
                    contentId = state.contentId,
                    streamingFormat = state.streamingFormat,
                    streamType = state.streamType,
                    hostname = hostname),
                heartbeat = false)
        }
    }
}

/*
 * Internal records for a joined namespace and its optional active session, plus the inputs for
 * starting and ending one; handle, token and active are var, so they can be cleared or replaced
 * while the IDs stay fixed.
 */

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
