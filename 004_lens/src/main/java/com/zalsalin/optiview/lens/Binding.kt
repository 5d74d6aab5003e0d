/*
 * Tracks, for one player, which session members are attached, which adapter is observed, and the
 * life of the session segments they report under. Members join and leave, and the first adapter
 * offered becomes a PlayerObserver. When no remaining member holds that adapter, observation is
 * handed to another member's adapter or stops. A segment either opens at once through start, or is
 * armed through await and opened by the first real playback state change; reports made before that
 * are held in a bounded queue and replayed onto the new segment. Events are built in two phases by
 * lensEvent and delivered through the first consenting member, while read queues reports for the
 * observer's turn after a fresh sample.
 */
package com.zalsalin.optiview.lens

import java.util.IdentityHashMap
import java.util.concurrent.Executor

/**
 * The shared observation and session state of one player, common to every member
 * attached to it.
 *
 * A binding survives a member leaving; only the last member leaving releases it.
 */
internal class Binding(val key: Any?) {
  /** Guards the binding's shared state: its members, the live segment, the observer and the pending reports. */
  val lock = Any()

  /**
   * Members in join order. The order matters: the first consenting member delivers every report,
   * and the first remaining member with an adapter takes over observation in leave.
   */
  val handles = mutableListOf<SessionMember>()

  /** The live segment, or null when none is open. */
  var current: SessionState? = null

  /** The observed source, or null while detached/unbound. */
  @Volatile
  var player: PlayerObserver? = null
    /**
     * Only join and leave replace the observer. The field is volatile, so a replacement is visible
     * to threads that read it outside the lock.
     */
    private set

  // --- membership --------------------------------------------------------------------

  /** True once the last handle has left. */
  var released = false
    private set

  /**
   * Keyed by reference rather than equals. Only members that joined with an adapter have an entry,
   * so handles can hold members that are missing here.
   */
  private val joined = IdentityHashMap<SessionMember, Joined>()
  /**
   * Limits the second-adapter warning to once per binding.
   */
  private var secondAdapterWarned = false

  /**
   * Join [member], observing [adapter] unless another adapter is already observed. Returns
   * the new observer when this call starts observing, null otherwise.
   */
  fun join(
    member: SessionMember,
    adapter: LensPlayerAdapter?,
    executor: Executor?,
    product: PlayerProduct?,
    strict: Boolean,
    appHidden: Boolean?,
  ): PlayerObserver? {
    // Snapshot taken before this member is added, so the checks below see the observer as it was
    // before the call.
    val observed = player
    // A player with two observers would double-report: the second adapter is not
    // observed, and in strict mode it is an error.
    if (adapter != null && observed != null && adapter !== observed.adapter) {
      // Strict mode throws before anything is recorded, so a refused join leaves handles and
      // joined unchanged.
      if (strict) throw IllegalStateException(
        "Lens: another adapter already observes this player",
      )
      if (!secondAdapterWarned) {
        secondAdapterWarned = true
        warn("Lens: another adapter already observes this player; this one is not observed")
      }
    }
    handles.add(member)
    // An adapter must come with an executor and a product. A second adapter is recorded here even
    // though it is not observed, so leave can hand observation to it later.
    if (adapter != null) joined[member] = Joined(adapter, executor!!, product!!)

    // Only the first adapter creates an observer; later joins return null.
    if (adapter != null && observed == null) {
      val created = PlayerObserver(this, adapter, executor!!, product!!)
      // Seed the new observer with the process-wide app visibility.
      if (appHidden != null) created.playback.app(appHidden)
      player = created
      // Nothing here calls attach on the new observer, unlike the handover in leave.
      return created
    }
    return null
  }

  /**
   * Remove [member] from the binding. Returns an action to run afterwards, or null when
   * there is nothing to run.
   *
   * The last handle leaving releases the binding. Otherwise, once no remaining member joined
   * with the observed adapter, the observation moves to the first remaining member's
   * adapter, or stops when no remaining member has one.
   */
  fun leave(member: SessionMember): (() -> Unit)? {
    handles.remove(member)
    joined.remove(member)
    // The release is returned as an action rather than run here, so the caller decides when the
    // observer is detached.
    if (handles.isEmpty()) {
      released = true
      return { release() }
    }

    val observed = player ?: return null
    // Another member still joined with the same adapter keeps the current observation as it is.
    // For example, when A and B both joined with adapter X and A leaves, nothing changes.
    if (joined.values.any { it.adapter === observed.adapter }) return null

    // Candidates are taken in handles order, skipping members that joined without an adapter.
    val next = handles.firstNotNullOfOrNull { joined[it] }
    if (next == null) {
      // With no adapter left, the armed segment and held reports are dropped along with the
      // player.
      player = null
      waiting = null
      held.clear()
      // Without a player, hidden() falls back to the process-wide flag, and a null flag counts as
      // visible. A segment whose backgrounded flag disagrees with that flag reports the change
      // now.
      if (current != null && (current!!.backgrounded != (PlayerBindings.appHidden == true))) {
        report(CmcdEvent.BACKGROUND_CHANGE, null, null, LensRuntime.now())
      }
      heartbeatPauseChanged()
      // The detach is deferred to the caller, like the release above.
      return { observed.detach() }
    }

    // Hand the observation over to the next member's adapter.
    val handed = PlayerObserver(this, next.adapter, next.executor, next.product, observed.handover())
    player = handed
    // The old observer detaches before the new one attaches.
    return {
      observed.detach()
      handed.attach()
    }
  }

  // --- session segment ---------------------------------------------------------------

  var session: LensSession? = null
    private set

  /**
   * The armed context. Non-null exactly while awaitingPlayback is true.
   */
  private var waiting: SessionContext? = null
  /**
   * underSource records whether a segment was armed when the report was held; end drops only
   * those.
   */
  private class Held(val member: SessionMember?, val underSource: Boolean, val send: (SessionState) -> Unit)
  private val held = ArrayDeque<Held>()
  private var heldOverflowWarned = false

  /** True while session listeners run; lens calls made from them are ignored. */
  private var inSessionListener = false

  /**
   * Members that registered to report the ending segment's closing beat; set only while
   * the `sessionWillEnd` listeners run.
   */
  private var endReporters: MutableSet<SessionMember>? = null

  /** The session id the reporting-start notification last fired for. */
  private var startedSessionId: String? = null

  /**
   * Called from within a session listener, logs and ignores the call instead of changing
   * session state underneath the delivery. Returns true when the call is ignored.
   */
  fun ignoreInsideListener(): Boolean {
    if (!inSessionListener) return false
    warn("Lens: call ignored inside a session listener")
    return true
  }

  /** Announce a session-id change; lens surface calls made from a listener are ignored. */
  private fun notifySessionChange(session: LensSession?) {
    inSessionListener = true
    try {
      // Iterates a copy, so handles changed during a callback do not disturb the loop.
      handles.toList().forEach { it.sessionChanged(session) }
    } finally {
      inSessionListener = false
    }
  }

  /**
   * Announce, once per segment, that the segment's events are about to stop under its id,
   * then flush the transport of every member that registered as an end reporter meanwhile.
   */
  private fun notifySessionWillEnd(current: SessionState) {
    // The endingNotified flag makes this run once per segment, even when both quit and a fatal
    // report reach it.
    if (current.endingNotified) return
    current.endingNotified = true
    // A linked set keeps registration order and ignores a member registering twice.
    val registered = linkedSetOf<SessionMember>()
    endReporters = registered
    inSessionListener = true
    try {
      // Listeners may call markSessionEndReporter during this loop to be flushed next.
      handles.toList().forEach { it.sessionWillEnd(current.session) }
      // The closing beats ship under the old id.
      registered.toList().forEach { it.flushTransport() }
    } finally {
      endReporters = null
      inSessionListener = false
    }
  }

  /** Runs [task] through the observer's teardown, or directly without a player. */
  fun <T> teardownInTurn(task: () -> T): T {
    // Without an observer the task runs inline on the calling thread.
    val observer = player ?: return task()
    return observer.teardownInTurn(task)
  }

  /**
   * Register [member] as a reporter of the segment's closing beat; refused (false) when no
   * segment end is being announced.
   */
  fun markSessionEndReporter(member: SessionMember): Boolean {
    // endReporters is non-null only inside notifySessionWillEnd, so a registration at any other
    // time is refused.
    val registered = endReporters ?: return false
    registered.add(member)
    return true
  }

  /**
   * Open one segment. A live segment is quit first and every handle flushes its transport;
   * then the session is decided, the segment minted, and every handle's `sessionStarted`
   * hook runs last.
   */
  fun start(context: SessionContext) {
    // The old segment quits and transports flush before decide runs, so its closing beats ship
    // under the old session id.
    current?.let {
      quit(it)
      handles.forEach { handle -> handle.flushTransport() }
    }
    // replace = true always builds a new LensSession. If context.sessionId equals the current id,
    // listeners are not notified.
    decide(context, replace = true)
    // This segment takes the place of any armed one, and reports held for that replay onto it.
    waiting = context
    open()
    // Runs after mint so that current is the new segment.
    reportHiddenStart()
    handles.forEach { it.sessionStarted() }
  }

  /**
   * End the current segment, keeping the session, and arm [context] to open once playback
   * starts.
   */
  fun await(context: SessionContext, replace: Boolean) {
    // replacing = true keeps the session; decide then replaces it only when asked.
    end(replacing = true)
    waiting = context
    decide(context, replace)
  }

  /**
   * Return the session, creating one when there is none or [replace] is set. Listeners are
   * notified only when the id changed.
   */
  fun decide(context: SessionContext = SessionContext(), replace: Boolean = false): LensSession {
    // The id comes from the context, or from the runtime's factory when the context has none.
    if (session == null || replace) {
      session.let { previous ->
        session = LensSession(context.sessionId ?: LensRuntime.sessionIdFactory())
        // A null previous session always counts as a change.
        if (session!!.sessionId != previous?.sessionId) notifySessionChange(session)
      }
    }
    return session!!
  }

  /** True while a segment is armed but playback has not started. */
  val awaitingPlayback: Boolean
    get() = waiting != null

  /** Open the segment for [context]; reporting start is announced once per session id. */
  private fun mint(context: SessionContext): SessionState {
    // decide(context) here does not replace, so it reuses the session that start or await just
    // decided.
    val minted = SessionState(
      decide(context),
      contentId = context.contentId,
      streamingFormat = context.streamingFormat,
      streamType = context.streamType,
      hostname = context.hostname,
    )
    current = minted
    // A segment minted again under the same id is not announced again. startedSessionId is not
    // cleared by end, so an id that comes back after end is not announced either.
    if (startedSessionId != minted.session.sessionId) {
      startedSessionId = minted.session.sessionId
      inSessionListener = true
      try { handles.toList().forEach { it.sessionReportingStarted(minted.session) } }
      finally { inSessionListener = false }
    }
    return minted
  }

  private fun open(): SessionState {
    // Callers check that a segment is armed first, since waiting is dereferenced here.
    val minted = mint(waiting!!)
    waiting = null
    // Replay what was held before the segment opened.
    val queued = held.toList()
    // The queue is emptied before replay. Held reports are sent in the order they were queued,
    // against the freshly minted segment.
    held.clear()
    queued.forEach { it.send(minted) }
    return minted
  }

  /** Buffer a report for the pending segment, dropping the oldest past 100. */
  fun hold(member: SessionMember?, send: (SessionState) -> Unit) {
    // Makes sure a session exists even before any segment opens.
    decide()
    // With 100 reports held, the 101st evicts the oldest, so the size stays at 100.
    if (held.size >= MAX_HELD) {
      held.removeFirst()
      if (!heldOverflowWarned) {
        heldOverflowWarned = true
        warn("Lens: over 100 reports made before playback started; dropping the oldest")
      }
    }
    // underSource is captured at hold time, not at replay time.
    held.addLast(Held(member, waiting != null, send))
  }

  /** Drop every held report of one member. */
  fun dropHeld(member: SessionMember) {
    // Matches by identity; reports held with a null member are never removed here.
    held.removeAll { it.member === member }
  }

  /**
   * Record the stream type on the live segment, or on the armed one when none is live.
   * A `null` is ignored.
   */
  fun setStreamType(streamType: String?) {
    if (streamType == null) return
    val live = current
    if (live != null) {
      live.streamType = streamType
    } else waiting?.let { it.streamType = streamType }
  }

  // --- keep --------------------------------------------------------------------------

  /**
   * Update the content context of the live segment, or of the armed one, without opening
   * or closing a segment. A changed content id or hostname is reported only for a live
   * segment.
   */
  fun keep(change: SessionContext) {
    val live = current
    val armed = waiting
    // A known value is taken from the live segment first, and from the armed one otherwise.
    val contentId = live?.contentId ?: armed?.contentId
    val hostname = live?.hostname ?: armed?.hostname
    if (live == null && armed == null) return
    // A value changes when it is present and differs from the known one; a null is a
    // re-report of the unchanged value.
    val contentIdChanged = change.contentId != null && contentId != null && change.contentId != contentId
    val hostnameChanged = change.hostname != null && hostname != null && change.hostname != hostname
    if (live != null) {
      change.contentId?.let { live.contentId = it }
      change.streamingFormat?.let { live.streamingFormat = it }
      change.streamType?.let { live.streamType = it }
      change.hostname?.let { live.hostname = it }
    } else if (armed != null) {
      change.contentId?.let { armed.contentId = it }
      change.streamingFormat?.let { armed.streamingFormat = it }
      change.streamType?.let { armed.streamType = it }
      change.hostname?.let { armed.hostname = it }
      // An armed segment is updated silently; changes are reported only for a live segment.
      return
    }
    // Both change events share one timestamp.
    val at = LensRuntime.now()
    if (contentIdChanged) {
      report(CmcdEvent.CONTENT_ID_CHANGE, state(), null, at)
    }
    if (hostnameChanged) {
      report(CmcdEvent.HOSTNAME_CHANGE, state(), null, at)
    }
  }

  // --- segment end -------------------------------------------------------------------

  /**
   * End the current segment: quit at most once and notify `sessionEnded`. Unless
   * [replacing], the session is dropped as well. Nested ends from within a segment end's
   * listeners are ignored.
   */
  fun end(replacing: Boolean = false) {
    // A call made from within the sessionWillEnd listeners does nothing.
    if (endReporters != null) return
    waiting = null
    // Reports held under the armed segment go with it.
    held.removeAll { it.underSource }
    val ending = current
    // quit runs while current still points at the ending segment, so its QUIT report is routed to
    // that segment.
    ending?.let { quit(it) }
    current = null
    // The session is dropped only after the quit has been sent under it.
    if (!replacing && session != null) {
      session = null
      notifySessionChange(null)
    }
    // Only a segment that existed is reported as ended.
    ending?.let { _ ->
      handles.forEach { it.sessionEnded() }
    }
  }

  /** Tear down: forget the record and detach the source. */
  fun release() {
    // The binding is forgotten before the observer detaches.
    PlayerBindings.forget(this)
    player?.detach()
  }

  /**
   * Queue [report] to run on the player's turn after a fresh sample. A report queued for
   * [heartbeatOf] replaces the one still pending for that member. Without a player the
   * report runs at once.
   */
  fun read(what: String, heartbeatOf: SessionMember? = null, report: () -> Unit) {
    // Without a player the report runs at once, synchronously and without the lock.
    val observer = player ?: return report()
    synchronized(lock) {
      // For example, if member M queues two heartbeats before the turn runs, only the second
      // remains.
      if (heartbeatOf != null) pending.removeAll { it.heartbeatOf === heartbeatOf }
      pending.addLast(Pending(report, heartbeatOf))
    }
    // Each read schedules its own turn, but a turn drains the whole queue, so later turns may find
    // nothing left to run.
    observer.inTurn(what) {
      if (!observer.released) {
        observer.sample()
        deliverPending(heartbeats = true)
      }
    }
  }

  private class Pending(val report: () -> Unit, val heartbeatOf: SessionMember?)

  /** Reports queued for the player's turn; [Pending.heartbeatOf] marks a member's heartbeat. */
  private val pending = ArrayDeque<Pending>()

  /** Run the queued reports in order; heartbeats only when [heartbeats] is set. */
  fun deliverPending(heartbeats: Boolean = false) {
    /**
     * The lock is held only while an entry is picked; the report runs outside it, so a report may
     * queue further reports.
     */
    while (true) {
      val next = synchronized(lock) {
        // When heartbeats are excluded, heartbeat entries stay queued while the reports around
        // them run in order.
        val index = pending.indexOfFirst { heartbeats || it.heartbeatOf == null }
        if (index < 0) null else pending.removeAt(index)
      } ?: return
      try {
        next.report()
      } catch (error: Exception) {
        // A failing report is skipped with a warning, and the rest continue.
        warn("Lens: a pending report failed and was skipped: $error")
      }
    }
  }

  // --- state + bulk ------------------------------------------------------------------

  fun state(): PlayerState? = player?.playback?.state

  /**
   * Report a batch under one timestamp; while the app is hidden and the player has not
   * failed, members re-check their heartbeat pause.
   */
  fun reportAll(reports: List<PlaybackReport>) {
    // One timestamp is shared by the whole batch.
    val at = LensRuntime.now()
    reports.forEach { report(it.event, it.state, it.keys, at) }
    // When the app is hidden, members re-check their pause unless the player has failed.
    if (PlayerBindings.appHidden == true && state() != PlayerState.FATAL) heartbeatPauseChanged()
  }

  /** Forward an app visibility change to the observer, or report it here without one. */
  fun appChanged(hidden: Boolean) {
    // An observed player handles the change itself.
    player?.let { return it.appChanged(hidden) }
    synchronized(lock) {
      // Without a player, only a segment whose backgrounded flag disagrees with the new visibility
      // reports a change.
      current?.let { if (it.backgrounded != hidden) report(CmcdEvent.BACKGROUND_CHANGE, null, null, LensRuntime.now()) }
      heartbeatPauseChanged()
    }
  }

  /** Report the reports an app visibility change produced, then re-check the heartbeat pause. */
  fun appReported(reports: List<PlaybackReport>) {
    reportAll(reports)
    heartbeatPauseChanged()
  }

  /** True while the app is hidden and the observed playback does not keep beating. */
  fun heartbeatsPaused(): Boolean {
    // A null app flag counts as visible, and a missing player counts as not beating.
    return PlayerBindings.appHidden == true && player?.playback?.keepsBeating() != true
  }

  /** Let every member re-evaluate its heartbeat pause. */
  private fun heartbeatPauseChanged() {
    handles.forEach { it.heartbeatPauseChanged() }
  }

  /** Whether the player is hidden; without a player, the process-wide app state. */
  private fun hidden(): Boolean? {
    // Without a player, this can return null when the process-wide flag is unknown.
    val observer = player ?: return PlayerBindings.appHidden
    return observer.playback.isHidden()
  }

  /**
   * A player already hidden when the segment starts produces no flip, so the segment
   * reports its background state once.
   */
  private fun reportHiddenStart() {
    val live = current ?: return
    // A segment already marked backgrounded is not reported again.
    if (!live.backgrounded && hidden() == true) {
      report(CmcdEvent.BACKGROUND_CHANGE, state(), null, LensRuntime.now())
    }
  }

  /**
   * Build and deliver an event for the live segment. Without one, real playback opens the
   * armed segment, while any other report is held for it.
   */
  private fun report(event: CmcdEvent, state: PlayerState?, keys: Map<CmcdKey, Any>?, at: Long) {
    // Only a PLAY_STATE_CHANGE can end a segment or open an armed one.
    val isStateChange = event == CmcdEvent.PLAY_STATE_CHANGE
    var timestamp = at
    if (isStateChange && state == PlayerState.FATAL) {
      // A fatal error ends the segment, opening the armed one first if needed.
      val ending = current ?: if (waiting != null) open() else null
      if (ending != null) {
        notifySessionWillEnd(ending)
        // Restamps the event no earlier than the end of the end-listener run. For example, at =
        // 1000 and now = 1005 gives 1005.
        timestamp = maxOf(at, LensRuntime.now())
      }
    }
    // Status is sampled now, even if the event is held and completed later.
    val build = lensEvent(event, state, keys, timestamp)
    // Visibility is read at report time and written onto the segment when the event is routed.
    val backgrounded = if (event == CmcdEvent.BACKGROUND_CHANGE) hidden() == true else null
    // Deliver through the first member with consent.
    val route: (SessionState) -> Unit = { segment ->
      backgrounded?.let { segment.backgrounded = it }
      handles.firstOrNull { handle -> handle.hasConsent() }?.deliver(build(segment), false)
    }
    val live = current
    if (live != null) {
      route(live)
      return
    }
    // With neither a live nor an armed segment, the report is dropped.
    if (waiting == null) return
    // Any state change other than PRELOADING opens the armed segment, which then gets the same
    // start steps as in start.
    if (isStateChange && state != PlayerState.PRELOADING) {
      route(open())
      reportHiddenStart()
      handles.forEach { it.sessionStarted() }
      return
    }
    // Held under the armed segment: only real playback opens it.
    if (handles.any { it.hasConsent() }) hold(null) { route(it) }
  }

  /**
   * Read the event's segment-independent parts now; the returned function completes the
   * event for a segment.
   */
  private fun lensEvent(
    event: CmcdEvent, state: PlayerState?, keys: Map<CmcdKey, Any>?, at: Long,
  ): (SessionState) -> LensEvent {
    // End context is gathered only for QUIT and FATAL state changes.
    val endContext =
      if (event == CmcdEvent.PLAY_STATE_CHANGE && (state == PlayerState.QUIT || state == PlayerState.FATAL)) {
        sessionEndContext()
      } else null
    // Explicit keys override sampled status entries that share the same key.
    val observed = moment(state, at)
    val status: Map<CmcdKey, Any>? =
      if (keys == null) observed.status
      else LinkedHashMap<CmcdKey, Any>(observed.status ?: emptyMap()).apply { putAll(keys) }
    // The closure reads player when it is invoked, so a held event replayed later carries the name
    // and version of the player observed at replay time.
    return { segment ->
      LensEvent(
        event.code,
        null,
        LENS_NAMESPACE,
        endContext,
        at,
        segment.session,
        segment.contentId,
        segment.streamingFormat,
        segment.streamType,
        // Without a player the hostname is sent only with a hostname change.
        hostname(segment) ?: segment.hostname.takeIf { event == CmcdEvent.HOSTNAME_CHANGE },
        observed.playbackState,
        player?.playerName,
        player?.playerVersion,
        status,
      )
    }
  }

  /** The hostname sent for [current]: only while a player is observed. */
  fun hostname(current: SessionState): String? =
    if (player != null) current.hostname else null

  /**
   * The playback reading at [at]: the observed playback's status, or without a player only
   * the background flag while the app is hidden.
   */
  fun moment(state: PlayerState?, at: Long): Moment {
    // playback.status takes the state and timestamp, so the reading matches this event.
    val playback = player?.playback
    val status: Map<CmcdKey, Any>? =
      if (playback != null) playback.status(state, at)
      else if (PlayerBindings.appHidden == true) mapOf(CmcdKey.BACKGROUNDED to true) else null
    // A null state gives a null state code.
    return Moment(state?.code, status)
  }

  /**
   * Announce the segment's end and send its quit at most once, unless the player already
   * ended or failed.
   */
  private fun quit(current: SessionState) {
    // The end announcement is made even if the quit was already sent; endingNotified keeps it to
    // one run.
    notifySessionWillEnd(current)
    if (current.quitSent) return
    current.quitSent = true
    // Read before the QUIT is reported, so it reflects the player's own last state.
    val reading = state()
    // An ended or failed player has already reported its end; the quit is still marked sent.
    if (reading != PlayerState.ENDED && reading != PlayerState.FATAL) {
      report(CmcdEvent.PLAY_STATE_CHANGE, PlayerState.QUIT, null, LensRuntime.now())
    }
  }

  /** Context contributed by consenting members for the session end, or null when none. */
  private fun sessionEndContext(): Map<String, Any?>? {
    // Consenting members add to one insertion-ordered map, so a later member overwrites an earlier
    // member's key.
    val map = linkedMapOf<String, Any?>()
    handles.forEach { handle ->
      if (handle.hasConsent()) handle.contributeSessionEndContext(map)
    }
    // An empty map becomes null, so events without contributions carry no end context.
    return map.ifEmpty { null }
  }

  /**
   * What a member joined with, kept so observation can later be handed to its adapter.
   */
  private class Joined(
    val adapter: LensPlayerAdapter,
    val executor: Executor,
    val product: PlayerProduct,
  )
}
