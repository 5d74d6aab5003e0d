/*
 * Batches lens events per destination and sends them in the background. The optional built-in
 * ingest queue comes first, followed by one queue per declared destination. enqueue adds an event
 * to its queue and either flushes right away when the size limit is reached or arms a one-shot
 * timer on the shared delay timer. flushQueue resolves the URL, drops events for ceased endpoints,
 * defers while a backoff is active, then encodes the reports and posts them. All queue state,
 * including timer callbacks, is guarded by lock.
 */
package com.zalsalin.optiview.lens

// ─── Transport ──────────────────────────────────────────────────────
//
// A transport owns one batch queue per destination, flushed when a size
// or time threshold is reached.

internal class Transport(
    destinations: List<LensDestination>,
    backend: EffectiveBackend,
    ingestBatch: LensBatch?,
) {
    private val lock = Any()
    private val queues: List<Queue>
    private var disposed = false

    init {
        val ingest = TransportRuntime.builtInIngest(backend, ingestBatch)
        queues = (if (ingest != null) listOf(Queue(ingest, true)) else emptyList()) +
            destinations.map { Queue(it, false) }
        TransportRuntime.register(this)
    }

    val destinations: List<LensDestination> get() = queues.map { it.destination }
    val declaredDestinations: List<LensDestination>
        get() = queues.filter { !it.isBuiltIn }.map { it.destination }

    fun enqueue(destination: LensDestination, event: LensEvent) {
        synchronized(lock) {
            if (disposed) return
            // Queues are matched by identity, so an equal but distinct destination object, or one
            // this transport doesn't own, has its event silently dropped.
            val queue = queues.firstOrNull { it.destination === destination } ?: return
            queue.pending.add(event)
            // Without batch settings the limit is 1, so every event flushes immediately. With
            // maxEvents 10, the tenth pending event triggers the flush.
            val size = destination.batch?.maxEvents ?: 1
            if (queue.pending.size >= size) {
                flushQueue(queue)
            } else {
                val delay = destination.batch?.maxDelayMs
                // Only one timer is armed per queue, so the delay runs from the first pending
                // event and is not reset by later ones.
                if (delay != null && queue.timer == null) {
                    val task = object : java.util.TimerTask() {
                        override fun run() { synchronized(lock) { flushQueue(queue) } }
                    }
                    queue.timer = task
                    TransportRuntime.delayTimer.schedule(task, delay)
                }
            }
        }
    }

    /** Flush every destination queue, cancelling any pending delay timer. */
    fun flush() {
        // bypassCooldown skips the backoff wait, but events for ceased endpoints are still
        // discarded.
        synchronized(lock) { for (queue in queues) flushQueue(queue, bypassCooldown = true) }
    }

    /** Drop all pending (unsent) events and cancel timers. */
    fun purge() {
        synchronized(lock) {
            for (queue in queues) {
                queue.timer?.cancel()
                queue.timer = null
                queue.pending.clear()
            }
        }
    }

    fun dispose() {
        synchronized(lock) {
            if (disposed) return
            // Queues are flushed before disposed is set, so later enqueue calls are ignored.
            // Unregistering happens after the lock is released.
            for (queue in queues) flushQueue(queue, bypassCooldown = true)
            disposed = true
        }
        TransportRuntime.unregister(this)
    }

    // ── Internals ──

    private fun flushQueue(queue: Queue, bypassCooldown: Boolean = false) {
        // Any flush cancels the queue's timer, so a size-triggered flush leaves no stale delay
        // behind.
        queue.timer?.cancel()
        queue.timer = null
        if (queue.pending.isEmpty()) return

        val url = if (queue.isBuiltIn) {
            TransportRuntime.ingestOverride ?: queue.destination.url
        } else {
            queue.destination.url
        }

        // Ceased endpoints drop their pending events.
        if (TransportRuntime.isCeased(url)) {
            queue.pending.clear()
            return
        }
        val wait = TransportRuntime.backoffRemainingMs(url)
        if (wait > 0L && !bypassCooldown) {
            // During backoff only the newest 128 events are kept: with 130 pending, the two oldest
            // are removed. A retry is then scheduled for when the wait ends.
            while (queue.pending.size > 128) queue.pending.removeAt(0)
            val task = object : java.util.TimerTask() {
                override fun run() { synchronized(lock) { flushQueue(queue) } }
            }
            queue.timer = task
            TransportRuntime.delayTimer.schedule(task, wait)
            return
        }

        // The pending list is copied and cleared before encoding, so the post works on a snapshot
        // that new enqueues cannot change.
        val events = queue.pending.toList()
        queue.pending.clear()

        val environment = EnvironmentRuntime.current()
        val userId = UserIdRuntime.current()
        val reports = events.map { event ->
            toReport(event, TransportRuntime.nextSn(url, event.session.sessionId), environment, userId)
        }
        val (body, contentType) = encodeBody(queue.destination.format, reports)

        val override = TransportRuntime.postOverride
        if (override != null) {
            // The override runs synchronously while lock is held, unlike the poster path, which
            // runs on the executor.
            override(url, body, contentType)
        } else {
            TransportRuntime.poster.execute {
                TransportRuntime.post(url, body, contentType)
            }
        }
    }

    private class Queue(
        val destination: LensDestination,
        val isBuiltIn: Boolean,
    ) {
        val pending: MutableList<LensEvent> = ArrayList()
        var timer: java.util.TimerTask? = null
    }
}
