/*
 * Buffers events for each destination behind one lock and sends a queue's batch when it reaches
 * its event limit, when its delay timer fires, or on flush and dispose. If the runtime supplies a
 * built-in ingest queue, it is placed ahead of the declared destinations. flushQueue works out the
 * target key, drops events for ceased keys, and waits out backoff unless told to bypass it. It
 * then stamps each event with a per-key sequence number and passes the encoded body to the
 * override or to the poster executor.
 */
package com.zalsalin.optiview.lens

import java.util.TimerTask

/** Per-destination async transport with batching and backoff. */
internal class Transport(destinations: List<LensDestination>, backend: EffectiveBackend, ingestBatch: LensBatch?) {

    /**
     * This lock guards every queue and the disposed flag, and timer callbacks take it again before
     * they flush.
     */
    private val lock = Any()

    internal class Queue(val destination: LensDestination, val isBuiltIn: Boolean) {
        val pending = mutableListOf<LensEvent>()
        var timer: TimerTask? = null
    }

    private val queues: List<Queue>

    private var disposed = false

    init {
        val ingest: LensDestination? = TransportRuntime.builtInIngest(backend, ingestBatch)
        val builtIn = if (ingest != null) listOf(Queue(ingest, isBuiltIn = true)) else emptyList()
        // The built-in queue always comes first, so destinations includes it and
        // declaredDestinations leaves it out.
        queues = builtIn + destinations.map { Queue(it, isBuiltIn = false) }
        TransportRuntime.register(this)
    }

    /** All queued destinations. */
    val destinations: List<LensDestination> get() = queues.map { it.destination }

    /** Destinations excluding the built-in ingest slot. */
    val declaredDestinations: List<LensDestination> get() = queues.filter { !it.isBuiltIn }.map { it.destination }

    fun enqueue(destination: LensDestination, event: LensEvent) {
        synchronized(lock) {
            if (disposed) return
            // Queues are matched by identity, so an event for a destination that is not in the
            // list is dropped without notice.
            val queue = queues.firstOrNull { it.destination === destination } ?: return
            queue.pending.add(event)
            // Without batch settings the limit is 1, so every event flushes at once.
            val maxEvents = destination.batch?.maxEvents ?: 1
            if (queue.pending.size >= maxEvents) {
                flushQueue(queue)
                return
            }
            val maxDelayMs = destination.batch?.maxDelayMs
            // A queue holds only one timer, so later events join the pending delay instead of
            // extending it.
            if (maxDelayMs != null && queue.timer == null) {
                val task = object : TimerTask() {
                    override fun run() {
                        synchronized(lock) { flushQueue(queue, bypassCooldown = false) }
                    }
                }
                queue.timer = task
                TransportRuntime.delayTimer.schedule(task, maxDelayMs)
            }
        }
    }

    fun flush() {
        // Bypassing the cooldown sends even during backoff, but events for ceased keys are still
        // discarded.
        synchronized(lock) { for (queue in queues) flushQueue(queue, bypassCooldown = true) }
    }

    fun purge() {
        synchronized(lock) {
            for (queue in queues) {
                queue.timer?.cancel()
                queue.timer = null
                // Pending events are discarded unsent and any timer is cancelled.
                queue.pending.clear()
            }
        }
    }

    fun dispose() {
        synchronized(lock) {
            if (disposed) return
            for (queue in queues) flushQueue(queue, bypassCooldown = true)
            // The flag is set after the final flush, so later enqueue calls return early;
            // unregistering happens outside the lock.
            disposed = true
        }
        TransportRuntime.unregister(this)
    }

    private fun flushQueue(queue: Queue, bypassCooldown: Boolean = false) {
        queue.timer?.cancel()
        queue.timer = null
        if (queue.pending.isEmpty()) return
        // The built-in ingest queue may be redirected by the runtime's ingest override.
        val key = if (queue.isBuiltIn) TransportRuntime.ingestOverride ?: queue.destination.url else queue.destination.url
        if (TransportRuntime.isCeased(key)) {
            queue.pending.clear()
            return
        }
        val remainingMs = TransportRuntime.backoffRemainingMs(key)
        if (remainingMs > 0 && !bypassCooldown) {
            // Load-shedding: drop oldest until at most 128 remain.
            while (queue.pending.size > 128) queue.pending.removeAt(0)
            val task = object : TimerTask() {
                override fun run() {
                    synchronized(lock) { flushQueue(queue, bypassCooldown = false) }
                }
            }
            queue.timer = task
            TransportRuntime.delayTimer.schedule(task, remainingMs)
            return
        }
        // The batch is copied before clearing so that events enqueued later are not included.
        val drained = queue.pending.toList()
        queue.pending.clear()
        val environment = EnvironmentRuntime.current()
        val userId = UserIdRuntime.current()
        val batch = drained.map { event ->
            event.toReport(TransportRuntime.nextSn(key, event.session.sessionId), environment, userId)
        }
        val (body, gzipped) = encodeBody(queue.destination.format, batch)
        val override = TransportRuntime.postOverride
        // The override runs synchronously while the lock is held, whereas the normal post runs
        // later on the poster executor.
        if (override != null) {
            override(key, body, gzipped)
        } else {
            TransportRuntime.poster.execute { TransportRuntime.post(key, body, gzipped) }
        }
    }
}
