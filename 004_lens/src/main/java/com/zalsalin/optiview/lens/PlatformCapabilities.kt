/*
 * Runs decoder detection at most once on a daemon thread and publishes the result through a
 * volatile field that current() reads. start() claims the run under the object lock and records
 * the generation, and the task stores its result only if that generation still matches.
 */
package com.zalsalin.optiview.lens

import java.util.concurrent.Executor

/**
 * Probes platform decoders once per process, off the calling thread, and keeps the result.
 */
object PlatformCapabilities {
    @Volatile private var detected: LensPlayerCapabilities? = null
    private var started = false

    /** Bumped by [resetForTesting] so stale background tasks discard their result. */
    private var generation = 0

    private val backgroundExecutor: Executor = Executor { command ->
        Thread(command, "lens-capabilities").apply { isDaemon = true }.start()
    }

    /** Test seam: substitute the decoder probes. */
    @Volatile var probesOverride: DecoderProbes? = null

    /** Test seam: run detection synchronously instead of on the background thread. */
    @Volatile var executorOverride: Executor? = null

    /**
     * The detected capabilities, or the builder's defaults until detection has finished.
     */
    fun current(): LensPlayerCapabilities = detected ?: LensPlayerCapabilities.Builder().build()

    /** Starts detection once; later calls do nothing until [resetForTesting]. */
    fun start() {
        // The started flag is checked and set under the lock, so concurrent callers launch only
        // one task.
        val gen = synchronized(this) {
            if (started) return
            started = true
            generation
        }
        // With no override and no codec list class, probes is null and detectCapabilities receives
        // null.
        val probes = probesOverride ?: MediaCodecProbes.takeIf { it.available() }
        try {
            (executorOverride ?: backgroundExecutor).execute {
                val result = detectCapabilities(probes)
                // Discard a result from before a reset.
                synchronized(PlatformCapabilities) {
                    if (gen == generation) detected = result
                }
            }
        } catch (e: Exception) {
            // If execute throws, started stays true, so detection is not retried until a reset.
            warn("Lens: decoder capability detection could not start: $e")
        }
    }

    /** Re-arms detection for the next [start]. Tests only. */
    fun resetForTesting() {
        synchronized(this) {
            started = false
            detected = null
            generation++
        }
    }
}
