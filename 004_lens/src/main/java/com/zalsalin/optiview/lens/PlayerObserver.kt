/*
 * Turns one player's facts into Playback updates and session calls on its Binding. attach()
 * subscribes on the player's thread and remembers that thread. receive() moves stray facts onto it
 * and runs each fact in a turn, queuing facts that arrive mid-turn behind it. Every handled fact
 * first samples a snapshot, then, under binding.lock, is routed to initial, source, change or
 * playback handling, which call binding.await, keep, end and reportAll. detach() marks the
 * observer released and closes the subscription on the player's thread. handover() passes playback
 * and source to the next observer.
 */
package com.zalsalin.optiview.lens

import java.util.concurrent.Executor
import kotlin.collections.ArrayDeque

// Facts queued while one is being handled; past this the rest of the turn's facts are dropped.
private const val MAX_QUEUED_FACTS = 64

/**
 * Observes one player through its [LensPlayerAdapter], feeding its facts into [playback] and the
 * player's [Binding].
 *
 * Facts are handled one at a time, in a turn. A fact that arrives while one is being handled (for
 * example fired from inside the adapter's `snapshot()`) is queued behind it instead of being
 * interleaved; a fact arriving off the player's thread is moved onto it through [executor].
 */
internal class PlayerObserver(
    /** The player's session holder. */
    private val binding: Binding,
    /** Typed facade over the player. */
    val adapter: LensPlayerAdapter,
    // Runs subscription, teardown and relocated facts on the player's thread.
    private val executor: Executor,
    product: PlayerProduct,
    /** State carried over from a previous observer of the same player; `null` for a fresh start. */
    handover: PlaybackHandover? = null,
) {
    /** This player's playback pipeline, carried over from the handover when there is one. */
    val playback = handover?.playback ?: Playback { LensRuntime.now() }

    /** The player's product name; `null` when unknown. */
    val playerName = product.name

    /** The player's version string, independent of [playerName]; same nullability contract. */
    val playerVersion = product.version

    /** Set when the observer detaches; all later work is dropped. */
    @Volatile
    var released = false
        private set

    /** Whether an initial fact was already handled, or state was carried over. */
    private var initialized = handover != null

    /** The usable source of the media item currently playing. */
    private var source = handover?.source

    /**
     * Read and written only under binding.lock. attach() stores it only while not released, and
     * detach() takes and clears it, so exactly one side closes it.
     */
    private var subscription: AutoCloseable? = null

    /**
     * Never reset, so once one snapshot failure has been warned, later failures stay silent even
     * after the player recovers.
     */
    @Volatile
    private var snapshotFailed = false

    /**
     * Null until attach's task or the first fact runs. Until then, onPlayerThread always goes
     * through the executor, and receive() accepts facts from any thread.
     */
    @Volatile
    private var playerThread: Thread? = null

    @Volatile
    private var warnedOffThread = false

    /**
     * The queue and the two flags below are not synchronized. They are touched on the turn paths,
     * which run on the player's thread once it is known.
     */
    private val queue = ArrayDeque<LensPlayerFact>()
    private var running = false
    /**
     * Counts both queued and dropped facts in the current outermost turn, including its drain
     * loop.
     */
    private var queuedThisTurn = 0

    /** Subscribes to the adapter's facts on the player's thread. A subscription obtained after
     *  detach is closed, not kept. */
    fun attach() {
        PlatformCapabilities.start()
        onPlayerThread("subscribing to the player") {
            // A detach() that won the race before the executor ran this task means nothing is
            // subscribed.
            if (released) return@onPlayerThread
            // Recording the thread before subscribe() lets facts fired synchronously from inside
            // subscribe() run inline.
            playerThread = Thread.currentThread()
            val opened = try {
                adapter.subscribe { receive(it) }
            } catch (e: Exception) {
                warn("Lens: player adapter subscribe() threw; no facts will be observed: $e")
                return@onPlayerThread
            }
            if (opened == null) {
                warn("Lens: player adapter subscribe() returned no subscription")
                return@onPlayerThread
            }
            // The check and the store share one lock with detach(), so either detach() takes the
            // subscription, or this task sees released and closes it itself.
            val kept = synchronized(binding.lock) {
                // released is read once here, so attach and detach() never both close it.
                if (!released) {
                    subscription = opened
                    true
                } else false
            }
            if (!kept) {
                close(opened)
            }
        }
    }

    /** Hands this observer's playback and source over to the next observer of the same player. */
    fun handover(): PlaybackHandover {
        playback.handover()
        return PlaybackHandover(playback, source)
    }

    /** Releases this observer and closes its subscription on the player's thread; [playback]
     *  stays for a later handover. */
    fun detach() {
        // Set before taking the lock, so a pending attach task, receive() and handle() all stop
        // early even if no subscription exists yet.
        released = true
        val detached = synchronized(binding.lock) {
            subscription.also { subscription = null }
        } ?: return
        onPlayerThread("closing the player subscription") {
            close(detached)
        }
    }

    private fun close(subscription: AutoCloseable) {
        try {
            subscription.close()
        } catch (e: Exception) {
            // Deregistration is best-effort.
            warn("Lens: player adapter subscription close() threw: $e")
        }
    }

    /** Synchronously samples the player's current state into [playback]. */
    fun sample() {
        // On failure playback keeps its previous view, and the caller still goes on to process its
        // fact.
        val view = try {
            adapter.snapshot()
        } catch (e: Exception) {
            // The last snapshot stays in use. Warn once: a dead player would otherwise repeat
            // this on every sample.
            if (!snapshotFailed) {
                snapshotFailed = true
                warn("Lens: player adapter snapshot() threw; using the last snapshot: $e")
            }
            return
        }
        // Under binding.lock because appChanged() updates playback from other threads under the
        // same lock.
        synchronized(binding.lock) {
            playback.observe(view)
        }
    }

    /** Runs [task] in a turn on the player's thread; [what] names it in warnings. */
    fun inTurn(what: String, task: () -> Unit) {
        onPlayerThread(what) { turn(task) }
    }

    /** Runs [task] in a turn when called on the player's thread, otherwise directly. */
    fun <T> teardownInTurn(task: () -> T): T {
        // Off the player's thread the task runs outside any turn, leaving the queue and flags
        // untouched from a foreign thread.
        return if (Thread.currentThread() === playerThread) turn(task) else task()
    }

    /** Runs [task] as a turn, then handles the facts queued meanwhile. A nested call runs [task]
     *  directly inside the turn in flight. */
    private fun <T> turn(task: () -> T): T {
        // A nested call leaves draining to the outer turn, which handles whatever this call
        // queued.
        if (running) {
            return task()
        }
        running = true
        queuedThisTurn = 0
        try {
            return task()
        } finally {
            try {
                // Facts queued while one is being handled here are appended and drained in the
                // same loop. queuedThisTurn is not reset, so the cap of 64 spans the whole turn.
                while (queue.isNotEmpty()) {
                    val next = queue.removeFirst()
                    // Facts still queued for a released binding are dropped.
                    val doomed = synchronized(binding.lock) { binding.released }
                    if (!doomed) {
                        handle(next)
                    }
                }
            } finally {
                // Runs even when task throws, so the next fact can open a new turn.
                running = false
            }
        }
    }

    /** Runs [task] on the player's thread: inline when already there, otherwise through
     *  [executor]. Failures are warned, never thrown. */
    private fun onPlayerThread(what: String, task: () -> Unit) {
        val step = Runnable {
            try {
                task()
            } catch (e: Exception) {
                warn("Lens: $what failed: $e")
            }
        }
        // Already on the player's thread, the step runs inline, so a fact fired from inside a
        // running task is queued rather than deferred.
        if (Thread.currentThread() === playerThread) {
            step.run()
            return
        }
        try {
            // A refused step is warned about and not retried.
            executor.execute(step)
        } catch (e: Exception) {
            warn("Lens: the player's executor refused $what: $e")
        }
    }

    /** Entry point from the subscription. */
    private fun receive(fact: LensPlayerFact) {
        if (released) return
        val known = playerThread
        // For example, a fact on a network thread is re-posted. The relocated call records the
        // executor's thread as the player's thread, then re-enters receive() and passes this
        // check.
        if (known != null && Thread.currentThread() !== known) {
            // Off the player's thread: warn once, then hand the fact over to it.
            if (!warnedOffThread) {
                warnedOffThread = true
                warn("Lens: a player fact arrived off the player's thread; adapters deliver facts there")
            }
            onPlayerThread("moving a player fact to the player's thread") {
                playerThread = Thread.currentThread()
                receive(fact)
            }
            return
        }
        // Before attach's task has run, whichever thread delivers the first fact becomes the
        // player's thread.
        playerThread = Thread.currentThread()
        if (!running) {
            turn { handle(fact) }
            return
        }
        // Facts 1 to 64 are queued. On the 65th, queuedThisTurn equals 64, so the drop is warned
        // and the count becomes 65. From the 66th on, facts are dropped silently until the turn
        // ends.
        if (queuedThisTurn < MAX_QUEUED_FACTS) {
            queuedThisTurn++
            queue.addLast(fact)
            return
        }
        // Warn on the first dropped fact only.
        val firstDropped = queuedThisTurn++ == MAX_QUEUED_FACTS
        if (firstDropped) {
            warn(
                "Lens: player adapter fired over $MAX_QUEUED_FACTS facts while Lens was handling " +
                    "one (from inside snapshot()?); dropping the rest",
            )
        }
    }

    /** Processes one fact, sampling the player first. */
    private fun handle(fact: LensPlayerFact) {
        if (released) return
        try {
            // Sampling first means every handler sees the player's current state. A failing
            // snapshot does not stop the fact.
            sample()
            synchronized(binding.lock) {
                // This return leaves handle() entirely, so a fact that raced detach() is
                // discarded.
                if (released) return
                // After any other fact, a later initial fact counts as a change or a swap.
                if (fact !is LensPlayerFact.Initial) {
                    initialized = true
                }
                when (fact) {
                    is LensPlayerFact.Initial ->
                        initial(fact.source, fact.properties)
                    is LensPlayerFact.Source ->
                        sourceChanged(fact.source, fact.continuation, fact.properties)
                    is LensPlayerFact.Change ->
                        changed(fact.properties)
                    else -> playbackFact(fact)
                }
            }
        } catch (e: Exception) {
            // A failed fact is warned and skipped; the facts queued around it still run.
            warn("Lens: failed to process player fact '${fact::class.java.simpleName}': $e")
        }
    }

    private fun initial(source: LensPlayerSource?, properties: LensPlayerProperties) {
        // With current source A, a repeated initial fact whose usable source equals A is handled
        // as a property change. Any other source, including none, is handled as a non-continuation
        // swap.
        if (initialized) {
            // A repeated initial fact: the same source is a change, a different one a swap.
            if (sameSource(usableSource(source), this.source)) changed(properties) else sourceChanged(source, false, properties)
            return
        }
        initialized = true
        playback.reset(properties)
        // The source is stored even when unusable (null), and playback is already reset, but no
        // session starts.
        val usable = usableSource(source).also { this.source = it } ?: return
        // A session already running on the binding is taken over: begin() runs with lateAttach
        // true and binding.keep() updates its context, with no await.
        if (binding.current != null) {
            // A session is already up: take it over instead of starting another.
            val reports = playback.begin(usable, true)
            binding.keep(sessionContextOf(usable))
            binding.reportAll(reports)
            return
        }
        startSession(usable, lateAttach = true)
    }

    private fun sourceChanged(next: LensPlayerSource?, continuation: Boolean, properties: LensPlayerProperties) {
        val source = usableSource(next)
        this.source = source
        // Only a continuation with a usable source and a running or awaited session keeps that
        // session. Every other case falls through to end-and-restart.
        if (source != null && (binding.current != null || binding.awaitingPlayback) && continuation) {
            // A continuation keeps the running or awaited session; only its context follows the
            // new item.
            val context = sourceContext(source, true)
            // The kept context carries no session id and no stream type. The changed() call then
            // refreshes binding.streamType.
            binding.keep(SessionContext(null, context.contentId, context.streamingFormat?.code, null, context.hostname))
            changed(properties)
            return
        }
        // Otherwise the current session ends and the new source starts its own, replacing one
        // that was running or awaited.
        val replace = binding.current != null || binding.awaitingPlayback
        // The argument is true exactly when a new session is started just below.
        binding.end(source != null)
        playback.newSource(properties)
        if (source != null) {
            startSession(source, lateAttach = false, replace = replace)
        }
    }

    private fun changed(properties: LensPlayerProperties) {
        val reports = playback.change(properties)
        val type = playback.streamType()
        binding.setStreamType(type?.code)
        binding.reportAll(reports)
    }

    private fun playbackFact(fact: LensPlayerFact) {
        // With no session, a Pause is ignored. A Play or Playing fact with a known source starts a
        // session, and the same fact is then applied to it.
        if (binding.current == null && !binding.awaitingPlayback) {
            // No session: only a play intent against a known source starts one.
            val source = this.source
            if ((fact != LensPlayerFact.Play && fact != LensPlayerFact.Playing) || source == null) {
                return
            }
            startSession(source, lateAttach = false)
        }
        binding.reportAll(playback.apply(fact))
        // The reports from the fatal fact are passed on before the session is ended.
        if (playback.state == PlayerState.FATAL) {
            binding.end()
        }
    }

    private fun startSession(source: LensPlayerSource, lateAttach: Boolean, replace: Boolean = false) {
        // The awaited context is registered before begin()'s reports reach reportAll.
        binding.await(sessionContextOf(source), replace)
        binding.reportAll(playback.begin(source, lateAttach))
    }

    private fun sessionContextOf(source: LensPlayerSource): SessionContext {
        // The stream type comes from playback, not from the source.
        val ctx = sourceContext(source)
        return SessionContext(
            contentId = ctx.contentId,
            streamingFormat = ctx.streamingFormat?.code,
            streamType = playback.streamType()?.code,
            hostname = ctx.hostname,
        )
    }

    /** Applies an app background/return to this observer's playback. */
    fun appChanged(hidden: Boolean) {
        if (released) return
        try {
            // Also taken while playerThread is still null: the change is reported without a
            // snapshot or a turn, under binding.lock.
            if (Thread.currentThread() !== playerThread) {
                // Off the player's thread: report the change without sampling the player.
                synchronized(binding.lock) {
                    if (!released) binding.appReported(playback.app(hidden))
                }
                return
            }
            // On the player's thread: sample first, inside a turn.
            turn {
                sample()
                synchronized(binding.lock) {
                    if (!released) binding.appReported(playback.app(hidden))
                }
            }
        } catch (e: Exception) {
            warn("Lens: failed to process an app visibility change: $e")
        }
    }
}
