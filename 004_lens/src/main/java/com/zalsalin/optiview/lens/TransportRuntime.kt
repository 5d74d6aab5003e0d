/*
 * Process-wide transport state shared by every Transport: the built-in ingest destination, the
 * background poster and the shared delay timer, per-URL backoff and ceased endpoints decided from
 * the ingest's response status, and the sequence numbers per URL and session.
 */
package com.zalsalin.optiview.lens

import java.net.HttpURLConnection
import java.net.URI
import java.util.Collections
import java.util.Timer
import java.util.WeakHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * The HTTP side of Lens.
 *
 * Two system properties set it up (the code carries no production ingest URL):
 * - `lens.ingest.url` ([INGEST_URL_PROPERTY]): the production ingest URL; unset, the production
 *   backend has no built-in queue and reports go only to declared destinations.
 * - `lens.ingest.override` ([INGEST_OVERRIDE_PROPERTY]): the initial [ingestOverride], a URL that
 *   replaces the built-in queue's URL (production or development), e.g. a local ingest.
 *
 * Response policy: 2xx clears the URL's backoff; 408, 429, 5xx
 * and failed connections back off for 1 s, doubling up to 5 min; 401, 403, 404 and 410 cease the
 * URL for this process. A failed batch is not re-sent.
 */
internal object TransportRuntime {
    const val INGEST_URL_PROPERTY = "lens.ingest.url"
    const val INGEST_OVERRIDE_PROPERTY = "lens.ingest.override"

    private const val BACKOFF_BASE_MS = 1_000L
    private const val BACKOFF_MAX_MS = 300_000L
    private const val TIMEOUT_MS = 10_000
    private val CEASE_STATUSES = setOf(401, 403, 404, 410)

    private const val EXIT_POST_WAIT_MS = 2_000L

    /** Set by [Lens.configure]; read by the shutdown hook ([flushAtExit]) when the process ends. */
    @Volatile
    var lifecycleFlush: Boolean = true

    @Volatile
    var developmentIngestUrl: String? = null

    @Volatile
    var ingestOverride: String? = System.getProperty(INGEST_OVERRIDE_PROPERTY)

    /** Test seam: replaces the HTTP post; called synchronously under the transport's lock. */
    @Volatile
    var postOverride: ((url: String, body: String, contentType: String) -> Unit)? = null

    /** Runs the posts in order on one daemon thread. */
    val poster: Executor = Executors.newSingleThreadExecutor { task ->
        Thread(task, "lens-poster").apply { isDaemon = true }
    }

    /** The shared timer for batch delays and backoff retries. */
    val delayTimer = Timer("lens-delay", true)

    /** Live transports, weakly held. */
    private val transports: MutableSet<Transport> = Collections.newSetFromMap(WeakHashMap())

    init {
        Runtime.getRuntime().addShutdownHook(Thread(::flushAtExit, "lens-exit-flush"))
    }

    private class Backoff(val failures: Int, val untilNanos: Long)

    private val backoff = HashMap<String, Backoff>()
    private val ceased = HashSet<String>()

    /** Next sequence number per (url, session id). */
    private val sequence = HashMap<Pair<String, String>, Long>()

    /** The built-in ingest queue's destination for [backend], or null when it has none. */
    fun builtInIngest(backend: EffectiveBackend, ingestBatch: LensBatch?): LensDestination? {
        val url = when (backend) {
            EffectiveBackend.DISABLED -> null
            EffectiveBackend.DEVELOPMENT -> developmentIngestUrl
            EffectiveBackend.PRODUCTION -> System.getProperty(INGEST_URL_PROPERTY)
        } ?: return null
        return LensDestination.Builder(url).batch(ingestBatch).build()
    }

    fun register(transport: Transport) {
        synchronized(transports) { transports.add(transport) }
    }

    fun unregister(transport: Transport) {
        synchronized(transports) { transports.remove(transport) }
    }

    /**
     * With [lifecycleFlush], flushes every live transport and waits up to [EXIT_POST_WAIT_MS] for
     * the poster to send what that queued, so the posts leave before the JVM stops.
     */
    fun flushAtExit() {
        if (!lifecycleFlush) return
        synchronized(transports) { transports.toList() }.forEach { it.flush() }
        val sent = CountDownLatch(1)
        poster.execute { sent.countDown() }
        sent.await(EXIT_POST_WAIT_MS, TimeUnit.MILLISECONDS)
    }

    @Synchronized
    fun isCeased(url: String): Boolean = url in ceased

    @Synchronized
    fun backoffRemainingMs(url: String): Long {
        val until = backoff[url]?.untilNanos ?: return 0L
        return maxOf((until - System.nanoTime()) / 1_000_000, 0L)
    }

    /** Sequence numbers start at 0 for each new session on each URL, as CMCD asks. */
    @Synchronized
    fun nextSn(url: String, sessionId: String): Long {
        val key = url to sessionId
        val sn = sequence[key] ?: 0L
        sequence[key] = sn + 1
        return sn
    }

    /** POSTs [body] to [url] and settles the URL's backoff or cease from the answer. */
    fun post(url: String, body: String, contentType: String) {
        val status = try {
            val connection = URI(url).toURL().openConnection() as HttpURLConnection
            try {
                val bytes = body.toByteArray(Charsets.UTF_8)
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.connectTimeout = TIMEOUT_MS
                connection.readTimeout = TIMEOUT_MS
                connection.setRequestProperty("Content-Type", contentType)
                connection.setFixedLengthStreamingMode(bytes.size)
                connection.outputStream.use { it.write(bytes) }
                connection.responseCode
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            warn("Lens: posting reports to $url failed: $e")
            null
        }
        settle(url, status)
    }

    @Synchronized
    private fun settle(url: String, status: Int?) {
        when {
            status != null && status in 200..299 -> backoff.remove(url)
            status != null && status in CEASE_STATUSES -> {
                ceased += url
                warn("Lens: $url answered $status; no further reports are sent there")
            }
            status == null || status == 408 || status == 429 || status >= 500 -> {
                val failures = (backoff[url]?.failures ?: 0) + 1
                val waitMs = minOf(BACKOFF_BASE_MS shl minOf(failures - 1, 20), BACKOFF_MAX_MS)
                backoff[url] = Backoff(failures, System.nanoTime() + waitMs * 1_000_000)
            }
        }
    }
}
