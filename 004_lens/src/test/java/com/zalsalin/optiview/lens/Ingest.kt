package com.zalsalin.optiview.lens

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Before

/** A local ingest on 127.0.0.1 that records each POST and answers [status]. */
class Ingest : AutoCloseable {
    class Post(val contentType: String?, val body: String)

    val posts = CopyOnWriteArrayList<Post>()
    @Volatile var status = 204
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            if (exchange.requestMethod == "POST") {
                posts += Post(exchange.requestHeaders.getFirst("Content-Type"), exchange.requestBody.readBytes().decodeToString())
            }
            exchange.sendResponseHeaders(status, -1)
            exchange.close()
        }
        start()
    }
    /** Unique per ingest, so a reused port never inherits another test's backoff or sequence. */
    val url = "http://127.0.0.1:${server.address.port}/api/v1/cmcd/events?run=${runs.incrementAndGet()}"

    private companion object {
        val runs = AtomicInteger()
    }

    /** Waits until [count] posts arrived (failing after 10 s) and returns them. */
    fun awaitPosts(count: Int): List<Post> {
        awaitTrue("$count posts") { posts.size >= count }
        return posts.toList()
    }

    /** The CMCD lines of the first [posts] posts, each parsed into its pairs. */
    fun awaitLines(posts: Int): List<Map<String, String>> = awaitPosts(posts).flatMap { cmcdLines(it.body) }

    override fun close() = server.stop(0)
}

/** Polls [condition] until it holds, failing after 10 s. */
fun awaitTrue(what: String, condition: () -> Boolean) {
    val deadline = System.nanoTime() + 10_000_000_000
    while (!condition()) {
        check(System.nanoTime() < deadline) { "timed out waiting for $what" }
        Thread.sleep(10)
    }
}

/** Waits until the poster has sent every post queued so far (all posts leave in order from its one thread). */
fun drainPosts() {
    val drained = CountDownLatch(1)
    TransportRuntime.poster.execute { drained.countDown() }
    check(drained.await(10, TimeUnit.SECONDS)) { "posts still running after 10 s" }
}

/** Splits CMCD text into lines of `key -> raw value` (a bare key reads "true"). */
fun cmcdLines(body: String): List<Map<String, String>> = body.split("\n").map { line ->
    val pairs = mutableListOf<String>()
    var depth = 0
    var quoted = false
    var start = 0
    line.forEachIndexed { i, c ->
        when {
            c == '"' && (i == 0 || line[i - 1] != '\\') -> quoted = !quoted
            !quoted && c == '(' -> depth++
            !quoted && c == ')' -> depth--
            !quoted && depth == 0 && c == ',' -> { pairs += line.substring(start, i); start = i + 1 }
        }
    }
    pairs += line.substring(start)
    pairs.associate { it.substringBefore('=') to (if ('=' in it) it.substringAfter('=') else "true") }
}

/** The prefixed wire key of a Lens or custom key. */
fun vendor(key: String) = "com.zalsalin.optiview-$key"

/** Lens reset around each test, with a manual clock, session ids s1, s2, ... and manual heartbeat tickers. */
abstract class LensTestBase {
    val ingest = Ingest()
    var clock = 1_000L
    /** Armed heartbeat tickers: interval and tick. */
    val ticks = CopyOnWriteArrayList<Pair<Long, () -> Unit>>()
    private val handles = mutableListOf<LensHandle>()
    private var ids = 0

    @Before
    fun resetLens() {
        LensRuntime.resetConfigurationForTesting()
        LensRuntime.now = { clock }
        LensRuntime.sessionIdFactory = { "s${++ids}" }
        LensRuntime.ticker = { ms, tick -> val armed = ms to tick; ticks += armed; { ticks.remove(armed) } }
    }

    @After
    fun closeLens() {
        handles.forEach { it.dispose() }
        LensRuntime.resetConfigurationForTesting()
        LensRuntime.now = defaultNow
        LensRuntime.sessionIdFactory = defaultIds
        LensRuntime.ticker = defaultTicker
        TransportRuntime.postOverride = null
        TransportRuntime.ingestOverride = null
        TransportRuntime.lifecycleFlush = true
        UserIdRuntime.store = null
        // Let the posts of the disposals reach the ingest before it closes.
        drainPosts()
        ingest.close()
    }

    /** Joins [namespace] with the local ingest as its one destination unless [configure] says otherwise. */
    fun join(namespace: String = "app", configure: LensJoinOptions.Builder.() -> Unit = {}): LensHandle =
        track(Lens.join(LensJoinOptions.Builder(namespace).destinations(listOf(dest())).apply(configure).build()))

    fun track(handle: LensHandle) = handle.also { handles += it }

    fun dest(url: String = ingest.url, configure: LensDestination.Builder.() -> Unit = {}) =
        LensDestination.Builder(url).apply(configure).build()

    fun batch(maxEvents: Int?, maxDelayMs: Long? = null) = LensBatch.Builder().maxEvents(maxEvents).maxDelayMs(maxDelayMs).build()

    private companion object {
        val defaultNow = LensRuntime.now
        val defaultIds = LensRuntime.sessionIdFactory
        val defaultTicker = LensRuntime.ticker
    }
}

/** A player adapter driven by the test on the test's thread. */
class FakePlayer(override val target: Any = Any()) : LensPlayerAdapter {
    override val playerName = "fake-player"
    override val playerVersion = "1.0"
    override val executor = Executor { it.run() }
    var snapshot: LensPlayerSnapshot = LensPlayerSnapshot.Builder(0.0, true, false).build()
    private var listener: LensPlayerListener? = null

    override fun subscribe(listener: LensPlayerListener): AutoCloseable {
        this.listener = listener
        return AutoCloseable { this.listener = null }
    }

    override fun snapshot() = snapshot

    val subscribed get() = listener != null

    fun fire(fact: LensPlayerFact) = listener!!.onFact(fact)
}

/** A user id store in memory. */
class MemoryStore(var saved: String? = null) : LensUserIdStore {
    var cleared = false
    override fun load() = saved
    override fun save(id: String) { saved = id }
    override fun clear() { saved = null; cleared = true }
}
